/*
 * Serializable request pairing an invite id, keyed invite_id, with a claimer string.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClaimInviteRequest(
    @SerialName("invite_id") val inviteId: String,
    val claimer: String,
)
