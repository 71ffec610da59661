package com.jalrivan.app

import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.signal.SignalSessionManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

// This file shows part 6 of 9 of the AppContainer class. This part holds the handlers for
// incoming chat, control, and decrypt-failure envelopes, plus the group state fetch.
// Members used here but declared in other parts:
//   val keyStore: KeyStore
//   private val messageNotifier: NotificationPresenter
//   val messageDao: MessageDao
//   val acceptReceiptStore: AcceptReceiptStore
//   suspend fun sendDirectChatPayload(recipient: String, payload: String, connection: RelayConnection, extra: String? = null): Boolean
open class AppContainer {
    @Volatile
    private var isForeground: Boolean = false

    private val groupRelayEventsFlow = MutableSharedFlow<GroupRelayEvent>()

    // Last time a session_reset was sent, per peer public key.
    private val lastSessionResetSent = ConcurrentHashMap<String, Long>()

    private suspend fun handlePlainChat(envelope: Envelope, incomingPayload: ChatPayload, isRequest: Boolean, relay: RelayConnection) {
        messageDao.insert(
            MessageEntity(
                id = envelope.id,
                fromPubKey = envelope.fromPubKey,
                toPubKey = envelope.toPubKey,
                text = incomingPayload.text ?: "",
                timestamp = envelope.timestamp,
                isOutgoing = false,
                isRequest = isRequest,
                createdAt = System.currentTimeMillis(),
                attachment = incomingPayload.attachment?.let { Json.encodeToString(AttachmentRefWire.serializer(), it) },
            ),
        )
        // If the insert throws, this ack is never sent.
        relay.sendEnvelopeAck(envelope.id, envelope.fromPubKey)
        if (isRequest) {
            relay.sendLookupByPubKey(envelope.fromPubKey)
        }
        if (!isForeground) {
            val contactMeta = keyStore.loadContacts().firstOrNull { it.identityPubKey == envelope.fromPubKey }
            // Only names starting with "@" give a username, with the "@" stripped: "@alice" gives
            // "alice". Any other name gives null.
            val username = contactMeta?.displayName?.let { if (it.startsWith("@")) it.drop(1) else null }
            messageNotifier.present(envelope.fromPubKey, contactMeta?.displayName, username, incomingPayload.text ?: "")
        }
    }

    /** Dispatch an incoming control message. */
    private suspend fun handleControlMessage(envelope: Envelope, message: com.jalrivan.app.signal.ControlMessage) {
        android.util.Log.w("AppContainer", "incoming control from=${envelope.fromPubKey.take(8)}: ${message::class.simpleName}")
        when (message) {
            is com.jalrivan.app.signal.ControlMessage.AcceptReceipt ->
                acceptReceiptStore.saveReceived(
                    receiver = message.receiver,
                    sender = message.sender,
                    issuedAt = message.issuedAt,
                    sig = java.util.Base64.getDecoder().decode(message.sig),
                )
        }
    }

    /**
     * Handle a local decrypt failure. Always acks the envelope to the relay.
     * `duplicate` failures are silently dropped. For all other reasons a
     * `session_reset` payload is sent back to the peer through the normal
     * encrypted-send path, rate-limited per peer.
     */
    private suspend fun handleDecryptFailure(envelope: Envelope, failed: SignalSessionManager.DecryptedPayload.Failure, relay: RelayConnection) {
        if (failed.reason != "duplicate") {
            android.util.Log.w("AppContainer", "incoming decrypt failed from=${envelope.fromPubKey.take(8)}: ${failed.reason}")
        }

        // The ack comes before the duplicate and rate-limit returns, so every failed envelope is
        // acked either way.
        relay.sendEnvelopeAck(envelope.id)

        if (failed.reason == "duplicate") return

        // Rate-limit session_reset to one per peer every 30 seconds.
        val now = System.currentTimeMillis()
        val last = lastSessionResetSent[envelope.fromPubKey] ?: 0L
        // A peer with no entry reads as 0, so its first failure always passes. Otherwise a reset
        // goes out only when more than 30s have passed: 30_000 ms since the last one is still
        // blocked, 30_001 ms is not.
        if (now - last <= 30_000L) return
        // The time is stored before sending, so a failed send still holds back further resets for
        // 30s.
        lastSessionResetSent[envelope.fromPubKey] = now

        // With encodeDefaults off, fields left at their defaults are not written, so the payload
        // carries sessionReset and little else.
        val reset = Json { encodeDefaults = false; ignoreUnknownKeys = true }.encodeToString(
            ChatPayload.serializer(),
            ChatPayload(sessionReset = true),
        )
        runCatching { sendDirectChatPayload(envelope.fromPubKey, reset, relay) }
            .onFailure { android.util.Log.w("AppContainer", "session_reset send failed: ${it.message}") }
        android.util.Log.w("AppContainer", "sent session_reset to ${envelope.fromPubKey.take(8)} (reason=${failed.reason})")
    }

    /**
     * Fetch the current signed group snapshot directly from the relay. The
     * subscription to group events is in place before the request is sent.
     * Returns null when no snapshot arrives within 15s or the matching event
     * is not a snapshot.
     */
    private suspend fun fetchGroupStateFor(groupId: String, relay: RelayConnection): Pair<String, String>? =
        withTimeoutOrNull(15_000) {
            // The shared flow keeps no replay, so a snapshot emitted before collection starts
            // would be lost. Sending the join from onSubscription means the reply cannot arrive
            // before the collector is listening.
            val ev = groupRelayEventsFlow
                .asSharedFlow()
                .onSubscription { sendGroupJoin(relay, groupId) }
                .first { ev ->
                    (ev is GroupRelayEvent.Snapshot && ev.groupId == groupId) ||
                        (ev is GroupRelayEvent.Error && ev.id == groupId)
                }
            // A matching Error ends the wait at once with null instead of running out the 15s
            // timeout.
            if (ev is GroupRelayEvent.Snapshot) ev.snapshotJson to ev.sigB64 else null
        }
}
