package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

/** Identity public key → display name for every stored contact. */
internal fun loadContactNames(container: AppContainer): Map<String, String> =
    container.keyStore.loadContacts().associate { it.identityPubKey to it.displayName }
