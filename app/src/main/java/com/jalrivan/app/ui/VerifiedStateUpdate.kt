package com.jalrivan.app.ui

/**
 * Verified-flag refresh from the contact's identity row, as run by
 * ChatViewModel.observeVerifiedState.
 */
internal class VerifiedStateUpdate(private val model: ChatViewModel) {

    suspend fun run() {
        // The flag is read once per run; later identity changes need another run to appear.
        val entity = model.container.signalStores.identities.loadRaw(model.contact.identityPubKey)
        // A missing identity row counts as not verified.
        model._contactVerified.value = (entity?.verified == true)
    }
}
