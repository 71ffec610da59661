package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<String>.produceContactName(
    container: AppContainer,
    contactPub: String
) {
    // profileName takes priority over displayName; take(8) returns the whole key when it has fewer
    // than eight characters.
    value = withContext(Dispatchers.IO) {
        container.keyStore
            .loadContacts()
            .firstOrNull { it.identityPubKey == contactPub }
            ?.let { contact -> contact.profileName ?: contact.displayName }
            // Unknown contact or no name: show a short prefix of the public key
            ?: contactPub.take(8)
    }
}
