/*
 * Loads stored contacts on the IO dispatcher and publishes a map from identity public key to
 * display name into the shared Compose state.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refreshes local contact lookup map used by group screens. */
internal class ContactsByPubRefresh(
    private val container: AppContainer,
    private val contactsByPub: MutableState<Map<String, String>>,
) {
    suspend operator fun invoke() {
        val map = withContext(Dispatchers.IO) {
            // If two contacts share a key, the later one's name wins.
            container.keyStore.loadContacts().associate { it.identityPubKey to it.displayName }
        }
        contactsByPub.value = map
    }
}
