package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

/**
 * If two contacts share a pubkey, associate keeps the later display name.
 */
internal fun loadContactNames(container: AppContainer): Map<String, String> =
    container.keyStore.loadContacts().associate { it.identityPubKey to it.displayName }
