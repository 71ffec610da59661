/*
 * Serializable payload carrying mediaId (JSON key media_id), a sig string and a Long ts.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaFetchWire(
    @SerialName("media_id") val mediaId: String,
    val sig: String,
    val ts: Long,
)
