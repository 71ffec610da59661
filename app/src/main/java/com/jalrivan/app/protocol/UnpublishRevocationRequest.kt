package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for removing a published revocation.
 *
 * Wire fields:
 *  - revoker: the revoker's pubkey
 *  - sender:  the sender's pubkey
 */
@Serializable
data class UnpublishRevocationRequest(
    @SerialName("revoker") val revokerPub: String,
    @SerialName("sender") val senderPub: String,
)
