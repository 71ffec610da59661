/*
 * Resolves a label for a sender key on the IO dispatcher and publishes it as produced state.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NameProducer(private val container: AppContainer, private val fromPub: String) : suspend (ProduceStateScope<String?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<String?>) {
        scope.value = withContext(Dispatchers.IO) {
            // Prefers profileName, then displayName; with no match or both null, uses the key's
            // first eight characters.
            container.keyStore.loadContacts().find { it.identityPubKey == fromPub }?.let { contact ->
                contact.profileName ?: contact.displayName
            } ?: fromPub.take(8)
        }
    }
}
