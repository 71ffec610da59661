/*
 * Finds the first stored contact whose identity public key matches, reading on the IO dispatcher,
 * and publishes it as Compose produced state.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope

import com.jalrivan.app.model.Contact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactProducer(private val container: AppContainer, private val contactPubKey: String) : suspend (ProduceStateScope<Contact?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<Contact?>) {
        scope.value = withContext(Dispatchers.IO) {
            // Yields null when no contact matches.
            container.keyStore.loadContacts().find { it.identityPubKey == contactPubKey }
        }
    }
}
