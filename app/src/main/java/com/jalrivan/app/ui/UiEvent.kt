package com.jalrivan.app.ui

/** One-off events surfaced to the UI. */
sealed class UiEvent {
    /** A received message could not be decrypted. */
    data class Undecryptable(val reason: String) : UiEvent()
    /** A peer's identity key changed. */
    data class IdentityChanged(val remotePubKey: String) : UiEvent()
    /** No key bundle is available for the remote peer. */
    data class NoBundle(val remotePubKey: String) : UiEvent()
    /** A peer's identity is not trusted. */
    data class UntrustedIdentity(val remotePubKey: String) : UiEvent()
    /** A composed message could not be sent. */
    data class SendFailed(val reason: String) : UiEvent()
    /** A received attachment is ready; [plain] holds its bytes and [mimeType] its type. */
    data class AttachmentReady(
        val messageId: String,
        val mimeType: String,
        val plain: ByteArray,
    ) : UiEvent()
    /** A received attachment could not be delivered. */
    data class AttachmentFailed(val messageId: String, val reason: String) : UiEvent()
}
