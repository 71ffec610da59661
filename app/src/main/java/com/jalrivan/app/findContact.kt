/*
 * Finds the first stored contact whose identity key matches the given key, or null when none does.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Contact
import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.findContact(container: AppContainer, contactPubKey: String): Contact? =
    container.keyStore.loadContacts().firstOrNull { it.identityPubKey == contactPubKey }
