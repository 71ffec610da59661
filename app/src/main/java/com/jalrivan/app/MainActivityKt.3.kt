package com.jalrivan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.ContactProfileScreen
import com.jalrivan.app.ui.ContactProfileViewModel
import com.jalrivan.app.ui.OnboardingViewModel
import com.jalrivan.app.ui.Screen
import com.jalrivan.app.ui.UsernameScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Composable destinations for the contact profile and username (onboarding) screens.
@Composable
private fun ContactProfileEntry(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Without the route argument nothing is rendered.
    val contactPubKey = backStackEntry.arguments?.getString("contactPubKey") ?: return
    val identityState = produceState<Identity?>(initialValue = null) { value = container.identityRepository.getIdentity() }
    // Null is a valid lookup result for a contact that isn't stored, so this flag, not the contact
    // value, marks the lookup as finished. It resets whenever the key changes.
    val contactLoadedState = remember(contactPubKey) { mutableStateOf(false) }
    val contactState = produceState<Contact?>(initialValue = null, contactPubKey) {
        value = container.contactRepository.getByPubKey(contactPubKey)
        contactLoadedState.value = true
    }
    val identity = identityState.value
    // Wait until both our identity and the stored contact lookup are available.
    if (identity == null || !contactLoadedState.value) return

    // The stored contact is read once, when the view model is built. Later changes to contactState
    // don't rebuild it unless the key or identity changes.
    val viewModel = remember(contactPubKey, identity) {
        val storedContact = contactState.value
        // Only a display name starting with "@" counts as a username, so "@alice" gives "alice"
        // and "Alice" gives null.
        val contactUsername = storedContact?.displayName?.takeIf { it.startsWith("@") }?.removePrefix("@")
        ContactProfileViewModel(
            ownIdentity = identity,
            ownUsername = container.keyStore.loadUsername(),
            contactPubKey = contactPubKey,
            contactUsername = contactUsername,
            existingProfileName = storedContact?.profileName ?: storedContact?.displayName ?: contactPubKey.take(8),
            trustedIdentityStore = container.signalStores.identities,
            muteStore = container.muteStore,
            profileUpdater = {
                container.contactRepository.refreshProfile(identity, contactPubKey)
            }
        )
    }
    val scope = rememberCoroutineScope()
    ContactProfileScreen(
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
        onBlock = {
            viewModel.block()
            navController.popBackStack()
        },
        onDeleteConversation = {
            scope.launch(Dispatchers.IO) {
                // Navigation below does not wait for this delete to finish.
                container.conversationRepository.delete(contactPubKey)
            }
            navController.popBackStack(Screen.ChatList.route, false)
        },
        onAudioCall = { navController.navigate("call/outgoing/$contactPubKey") },
        onVideoCall = { navController.navigate("call/outgoing/$contactPubKey?video=true") }
    )
}

@Composable
private fun OnboardingEntry(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // The onboarding view model is shared through the onboarding back stack entry.
    val onboardingEntry = remember(backStackEntry) { navController.getBackStackEntry(Screen.Onboarding.route) }
    val onboardingViewModel: OnboardingViewModel = viewModel(
        viewModelStoreOwner = onboardingEntry,
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.onOnboardingComplete()
        }
    )
    val identity = produceState<Identity?>(initialValue = null) { value = container.identityRepository.getIdentity() }.value ?: return
    UsernameScreen(container, identity, onboardingViewModel) {
        navController.navigate(Screen.ChatList.route) {
            // Inclusive removes onboarding from the back stack, so Back cannot return to it.
            popUpTo(Screen.Onboarding.route) { inclusive = true }
        }
    }
}
