package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire body for sending a message.
 *
 * [envelope] is required. [powToken], [acceptReceipt], [inviteClaim] and
 * [qrInvite] are optional; each is left out of the encoded form when null.
 */
@Serializable
data class SendMessageWire(
    val envelope: Envelope,
    @SerialName("pow") val powToken: PowTokenWire? = null,
    @SerialName("accept_receipt") val acceptReceipt: AcceptReceiptWire? = null,
    @SerialName("invite_claim") val inviteClaim: ClaimReceiptWire? = null,
    @SerialName("qr_invite") val qrInvite: QrInviteTokenWire? = null,
)
