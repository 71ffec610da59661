package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One call-signalling message, carried inside the encrypted [ChatPayload] as "call_signal".
 * [kind] is one of "offer", "answer", "candidate", "reject", "end", "busy", "media_state" or
 * "group_call_invite"; only the fields of that kind are set, the rest keep their defaults and are
 * left out of the JSON.
 */
@Serializable
data class CallSignal(
    @SerialName("call_id") val callId: String,
    val kind: String,
    /** Offer or answer SDP. */
    val sdp: String? = null,
    /** Offer: a video call. Answer and media_state: the sender's camera is on. */
    @SerialName("with_video") val withVideo: Boolean = false,
    /** media_state: the sender is sharing their screen. */
    @SerialName("screen_sharing") val screenSharing: Boolean = false,
    val candidate: String? = null,
    @SerialName("sdp_mid") val sdpMid: String? = null,
    @SerialName("sdp_m_line_index") val sdpMLineIndex: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
)
