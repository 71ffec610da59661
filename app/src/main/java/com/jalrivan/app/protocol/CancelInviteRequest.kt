/*
 * Request body carrying one invite id, sent under the invite_id key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelInviteRequest(
    @SerialName("invite_id")
    val inviteId: String
)
