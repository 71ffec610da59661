package com.jalrivan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.ChatListScreen
import com.jalrivan.app.ui.ChatScreen
import com.jalrivan.app.ui.FolderEditScreen
import com.jalrivan.app.ui.OnboardingViewModel
import com.jalrivan.app.ui.Screen
import com.jalrivan.app.ui.SeedPhraseScreen
import com.jalrivan.app.ui.SettingsScreen
import com.jalrivan.app.ui.UsernameScreen

@Composable
private fun SeedPhraseDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The view model is scoped to the onboarding entry so both screens share it.
    val onboardingEntry = remember(backStackEntry) {
        // Throws if the onboarding entry is no longer on the back stack, so this screen must only
        // be reached from onboarding. Keyed on the entry so the lookup runs once per entry.
        navController.getBackStackEntry(Screen.Onboarding.route)
    }
    val onboardingViewModel: OnboardingViewModel = viewModel(
        viewModelStoreOwner = onboardingEntry,
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.onIdentityChanged()
        },
    )
    SeedPhraseScreen(navController, onboardingViewModel)
}

@Composable
private fun ChatListDestination(
    container: AppContainer,
    navController: NavHostController,
) {
    // A null identity means both "still loading" and "no identity", so this flag tells them apart.
    var ready by remember { mutableStateOf(false) }
    val identity = produceState<Identity?>(initialValue = null) {
        value = container.identityRepository?.getIdentity()
        ready = true
    }.value
    if (!ready) {
        // Nothing is shown until the identity lookup has finished.
    } else if (identity != null) {
        ChatListScreen(navController, container, identity)
    } else {
        LaunchedEffect(Unit) {
            navController.navigate(Screen.Onboarding.route) {
                // Popping up to the root, inclusive, clears the whole back stack so Back cannot
                // return to the chat list without an identity.
                popUpTo(0) { inclusive = true }
            }
        }
    }
}

@Composable
private fun FolderEditDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing argument opens the editor for a new folder.
    val folderId = backStackEntry.arguments?.getString("folderId") ?: "new"
    val identity = produceState<Identity?>(initialValue = null) {
        value = container.identityRepository?.getIdentity()
    }.value
    // Renders nothing while loading, and keeps rendering nothing if no identity exists; unlike the
    // chat list, there is no redirect.
    if (identity == null) return
    FolderEditScreen(navController, container, identity, folderId)
}

@Composable
private fun ChatDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val contactPubKey = backStackEntry.arguments?.getString("contactPubKey") ?: return
    val identity = produceState<Identity?>(initialValue = null) {
        value = container.identityRepository?.getIdentity()
    }.value
    // Keyed on the key so the lookup reruns when the argument changes.
    val contact = produceState<Contact?>(initialValue = null, contactPubKey) {
        // Only the first matching contact is used.
        value = container.contactRepository?.getContact(contactPubKey)?.firstOrNull()
    }.value
    if (identity == null || contact == null) return
    ChatScreen(navController, container, identity, contact)
}

@Composable
private fun SettingsDestination(
    navController: NavHostController,
    container: AppContainer,
) {
    SettingsScreen(navController, container)
}

@Composable
private fun UsernameDestination(
    container: AppContainer,
    navController: NavHostController,
) {
    // Scoped to this entry rather than the onboarding entry, so it is not shared with the seed
    // phrase screen.
    val onboardingViewModel: OnboardingViewModel = viewModel(
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.onIdentityChanged()
        },
    )
    val identity = produceState<Identity?>(initialValue = null) {
        value = container.identityRepository?.getIdentity()
    }.value
    if (identity == null) return
    UsernameScreen(container, identity, onboardingViewModel, { navController.popBackStack() })
}
