/*
 * Defines the closed set of messages that the relay connection hands to its consumers, with one
 * immutable data class for each kind of relay reply or push. The base class is sealed, so a `when`
 * over a RelayEvent can be exhaustive, and adding a subclass breaks every such `when` that has no
 * else branch. Some subclasses wrap protocol wire types unchanged. Others keep payloads as plain
 * strings, such as JSON snapshots, base64 signatures and page entries, and nothing here parses or
 * checks them. Each data class gets equality, copy and toString from its constructor fields.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelHandleRecordWire
import com.jalrivan.app.protocol.ClaimReceiptWire
import com.jalrivan.app.protocol.DeviceListResultWire
import com.jalrivan.app.protocol.PreKeyBundleResponse
import com.jalrivan.app.protocol.UserRecord

/**
 * Events received from the relay, delivered to consumers.
 */
sealed class RelayEvent {
    /**
     * The envelope id is the only field, so it is the sole link back to the envelope that was
     * sent.
     */
    data class SendAck(val envelopeId: String) : RelayEvent()
    /**
     * ackType defaults to null, so AckReceived() with no argument is valid and equals any other
     * ack built without a type.
     */
    data class AckReceived(val ackType: String? = null) : RelayEvent()

    /** Device list pushed by the relay. */
    data class DeviceListReceived(
        val result: DeviceListResultWire,
    ) : RelayEvent()
    /**
     * Carries only the revoked device's id, unlike DeviceListReceived, which wraps the whole wire
     * result.
     */
    data class DeviceRevokedReceived(val deviceId: String) : RelayEvent()

    /** Pairing: a second device has joined the session. */
    data class PairingPeerJoinedReceived(
        val sessionId: String,
    ) : RelayEvent()

    /** Pairing: encrypted payload forwarded through the relay. */
    data class PairingDeliverReceived(
        val nonce: ByteArray,
        val ciphertext: ByteArray,
    ) : RelayEvent()

    /**
     * The type does not tie found to record, so any combination can be built, including found true
     * with a null record.
     */
    data class LookupResultReceived(
        val found: Boolean,
        val record: UserRecord?,
    ) : RelayEvent()

    /**
     * Has the same shape as LookupResultReceived but is a distinct class, so a `when` can tell
     * which lookup a UserRecord answers.
     */
    data class PubKeyLookupResultReceived(
        val found: Boolean,
        val record: UserRecord?,
    ) : RelayEvent()

    /**
     * ttlSec is an Int, so converting it to milliseconds needs a Long multiply, for example 600 *
     * 1000L gives 600000.
     */
    data class TurnCredentialsResultReceived(
        val turnUrl: String,
        val username: String,
        val password: String,
        val ttlSec: Int,
    ) : RelayEvent()

    // ── Channels ────────────────────────────────────────────────────────────
    data class ChannelPostNotifyReceived(
        val channelId: String,
        val postId: String,
        val postVersion: Long,
        val authorPubKey: String,
        val createdAtMs: Long,
    ) : RelayEvent()

    /**
     * Carries channelId and postId together, so a consumer can match the ack to one publish within
     * one channel.
     */
    data class ChannelPostPublishAckReceived(
        val channelId: String,
        val postId: String,
        val version: Long,
    ) : RelayEvent()

    /**
     * Mirrors the post ack, but the id is a commentId.
     */
    data class ChannelCommentPublishAckReceived(
        val channelId: String,
        val commentId: String,
        val version: Long,
    ) : RelayEvent()

    /**
     * The posts are raw strings rather than parsed objects, and nextSinceMs comes with each page.
     */
    data class ChannelPostsPageReceived(
        val channelId: String,
        val posts: List<String>,
        val nextSinceMs: Long,
    ) : RelayEvent()

    /**
     * Comments are scoped by both channelId and parentPostId, so two pages with the same channel
     * but different parents are different events.
     */
    data class ChannelCommentsPageReceived(
        val channelId: String,
        val parentPostId: String,
        val comments: List<String>,
        val nextSinceMs: Long,
    ) : RelayEvent()

    // ── Channel subscriptions and state ─────────────────────────────────
    data class ChannelSubscribeAckReceived(
        val channelId: String,
        val subscriberCount: Int,
    ) : RelayEvent()

    /**
     * Unlike the subscribe ack, this ack carries no count.
     */
    data class ChannelUnsubscribeAckReceived(
        val channelId: String,
    ) : RelayEvent()

    /**
     * An empty subscribers list is a valid value.
     */
    data class ChannelSubsListReceived(
        val channelId: String,
        val subscribers: List<String>,
    ) : RelayEvent()

    /**
     * count is an Int, separate from the subscriberCount returned by the subscribe ack.
     */
    data class ChannelSubsCountReceived(
        val channelId: String,
        val count: Int,
    ) : RelayEvent()

    /**
     * Reports only the version the relay stored for the channel state.
     */
    data class ChannelStatePublishAckReceived(
        val channelId: String,
        val version: Long,
    ) : RelayEvent()

    /**
     * The snapshot and its signature both stay as text, and no field here holds a parsed or
     * verified form.
     */
    data class ChannelStateSnapshotReceived(
        val channelId: String,
        val snapshotJson: String,
        val sigB64: String,
    ) : RelayEvent()

    /**
     * Both fields are non-null, so every channel error names its channel.
     */
    data class ChannelErrorReceived(
        val channelId: String,
        val reason: String,
    ) : RelayEvent()

    /** Media blob upload ack. */
    data class MediaUploadAckReceived(val mediaId: String) : RelayEvent()

    /**
     * Media blob download response. [blobB64] is kept as base64 text and
     * may be null.
     */
    data class MediaBlobReceived(
        val mediaId: String,
        val blobB64: String?,
    ) : RelayEvent()

    /** Media request failure. */
    data class MediaErrorReceived(
        val mediaId: String,
        val reason: String,
    ) : RelayEvent()

    /** Relay delivered a backup blob. */
    data class BackupBlobReceived(
        val tsMs: Long?,
        val blobB64: String?,
    ) : RelayEvent()

    /** Relay acknowledged a backup put. */
    data class BackupAckReceived(
        val tsMs: Long,
    ) : RelayEvent()

    /** Relay refused the backup operation. */
    data class BackupErrorReceived(
        val reason: String,
    ) : RelayEvent()

    /**
     * Channel handle lookup result.
     */
    data class LookupChannelHandleResultReceived(
        val handle: String,
        val found: Boolean,
        val record: ChannelHandleRecordWire?,
    ) : RelayEvent()

    /**
     * Relay acknowledged a channel handle registration.
     */
    data class RegisterChannelHandleAckReceived(
        val handle: String,
    ) : RelayEvent()

    /**
     * Relay refused a handle request; [reason] tells why.
     */
    data class HandleErrorReceived(
        val handle: String,
        val reason: String,
    ) : RelayEvent()

    // ── SFU signaling ───────────────────────────────────────────────────
    data class SFUAnswer(
        val callId: String,
        val sdp: String,
    ) : RelayEvent()

    /**
     * The SSRCs are Long because RTP SSRC values are unsigned 32-bit and can exceed Int.MAX_VALUE,
     * for example 3000000000.
     */
    data class SFUParticipantJoined(
        val callId: String,
        val pubkey: String,
        val ssrcAudio: Long,
        val ssrcVideo: Long,
    ) : RelayEvent()

    /**
     * A participant is identified only by callId and pubkey.
     */
    data class SFUParticipantLeft(
        val callId: String,
        val pubkey: String,
    ) : RelayEvent()

    /**
     * Scoped to one callId, unlike ErrorReceived, which has no call or channel.
     */
    data class SFUError(
        val callId: String,
        val reason: String,
    ) : RelayEvent()

    // ── Channel delete ──────────────────────────────────────────────────
    data class ChannelDeletedReceived(
        val id: String,
        val deletedByPubKey: String,
        val deletedAtMs: Long,
        val sigB64: String,
    ) : RelayEvent()

    /**
     * The ack carries only the id, while ChannelDeletedReceived adds the deleter, time and
     * signature.
     */
    data class ChannelDeleteAckReceived(
        val id: String,
    ) : RelayEvent()

    // ── Group state ─────────────────────────────────────────────────────
    data class GroupStateSnapshotReceived(
        val groupId: String,
        val snapshotJson: String,
        val sigB64: String,
    ) : RelayEvent()

    /**
     * Group counterpart of ChannelStatePublishAckReceived, keyed by groupId.
     */
    data class GroupStatePublishAckReceived(
        val groupId: String,
        val version: Long,
    ) : RelayEvent()

    /**
     * Group errors name their groupId, just as channel errors name their channelId.
     */
    data class GroupErrorReceived(
        val groupId: String,
        val reason: String,
    ) : RelayEvent()

    /**
     * Has the same fields as ChannelDeletedReceived, but as a separate class so the two deletions
     * never match the same branch.
     */
    data class GroupDeletedReceived(
        val id: String,
        val deletedByPubKey: String,
        val deletedAtMs: Long,
        val sigB64: String,
    ) : RelayEvent()

    /**
     * Group counterpart of ChannelDeleteAckReceived, carrying only the id.
     */
    data class GroupDeleteAckReceived(
        val id: String,
    ) : RelayEvent()

    // ── Pre-key bundles ─────────────────────────────────────────────────
    data class PreKeyBundleReceived(
        val response: PreKeyBundleResponse,
    ) : RelayEvent()

    /**
     * Wraps the receipt unchanged, with no fields copied out.
     */
    data class ClaimReceiptReceived(
        val receipt: ClaimReceiptWire,
    ) : RelayEvent()

    /**
     * message defaults to an empty string, so the reason alone is enough to build the event.
     */
    data class ErrorReceived(
        val reason: String,
        val message: String = "",
    ) : RelayEvent()
}
