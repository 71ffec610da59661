/*
 * Serializable call key: callId is read and written as call_id, and pubkey may be omitted.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaKey(
    @SerialName("call_id") val callId: String,
    val pubkey: String? = null,
    val key: String
)
