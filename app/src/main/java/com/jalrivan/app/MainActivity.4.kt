package com.jalrivan.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.MyQrScreen
import com.jalrivan.app.ui.PairingCompleteScreen
import com.jalrivan.app.ui.PairingEnterCodeScreen
import com.jalrivan.app.ui.PairingShowCodeScreen
import com.jalrivan.app.ui.PairingViewModel
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun NavGraphBuilder.pairingGraph(
    container: AppContainer,
    navController: NavHostController,
) {
    // Each destination calls viewModel() under its own back stack entry, so the three pairing
    // screens get separate PairingViewModel instances rather than sharing one.
    composable(Screen.PairingEnterCode.route) {
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        PairingEnterCodeScreen(
            viewModel = viewModel,
            onBackClick = { navController.popBackStack() },
            onPaired = {
                navController.navigate(Screen.ChatList.route) {
                    // Removing Onboarding and everything above it means Back from ChatList leaves
                    // the app instead of returning to pairing.
                    popUpTo(Screen.Onboarding.route) { inclusive = true }
                }
            },
        )
    }
    composable(Screen.PairingShowCode.route) {
        val identity by produceState<Identity?>(null) {
            value = withContext(Dispatchers.IO) { container.identityStore.load() }
        }
        // Nothing is shown until the identity has loaded.
        val currentIdentity = identity ?: return@composable
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        PairingShowCodeScreen(
            container = container,
            identity = currentIdentity,
            viewModel = viewModel,
            onBackClick = { navController.popBackStack() },
            onPaired = {
                navController.navigate(Screen.PairingComplete.route) { launchSingleTop = true }
            },
        )
    }
    composable(Screen.PairingComplete.route) {
        val scope = rememberCoroutineScope()
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        PairingCompleteScreen(
            onContinue = {
                // Wipes local state and restarts onboarding with an empty back stack.
                viewModel.wipeAndReset()
                scope.launch(Dispatchers.IO) { container.resetAllState() }
                navController.navigate(Screen.Onboarding.route) { popUpTo(0) { inclusive = true } }
            },
        )
    }
}

private fun NavGraphBuilder.qrGraph(
    container: AppContainer,
    navController: NavHostController,
) {
    composable(Screen.QrShow.route) {
        // username stays null while loading and also when no identity is stored; MyQrScreen is
        // shown in both cases, unlike PairingShowCode.
        val username by produceState<String?>(null) {
            value = withContext(Dispatchers.IO) { container.identityStore.load()?.username }
        }
        MyQrScreen(
            username = username,
            onBackClick = { navController.popBackStack() },
            onClose = { navController.popBackStack(navController.graph.startDestinationId, inclusive = false) },
        )
    }
}
