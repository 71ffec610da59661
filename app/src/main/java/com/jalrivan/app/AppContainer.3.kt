package com.jalrivan.app

import android.util.Log
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.protocol.ChannelPostNotifyWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.receipts.ReceiptInbox
import com.jalrivan.app.signal.SignalSessionManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import org.signal.libsignal.protocol.SignalProtocolAddress

open class AppContainer {

    private val channelRelayEventsFlow = MutableSharedFlow<ChannelRelayEvent>()

    internal suspend fun processIncomingEnvelope(envelope: Envelope, relay: RelayConnection) {
        val identity = keyStore.loadIdentity() ?: return
        val myPub = identity.identityKey?.encodedPublicKey() ?: return
        if (envelope.toPubKey != myPub) return

        // Channel post metadata arrives in the clear.
        if (envelope.kind == "channel_post_notify") {
            val n = runCatching {
                Json.decodeFromString(ChannelPostNotifyWire.serializer(), envelope.encPayload.toString(Charsets.UTF_8))
            }.getOrNull() ?: return
            channelRelayEventsFlow.emit(
                com.jalrivan.app.channels.ChannelRelayEvent.PostNotify(
                    channelId = n.channelId,
                    postId = n.postId,
                    postVersion = n.postVersion,
                    authorPubKey = n.authorPubKey,
                    createdAtMs = n.createdAtMs,
                ),
            )
            return
        }

        // Delivery receipts arrive in the clear, outside the Signal session.
        if (envelope.kind == "delivered_notify") {
            ReceiptInbox.handleDeliveredNotify(messageDao, envelope.encPayload)
            relay.sendEnvelopeAck(envelope.id)
            return
        }

        // The Signal address is "<pubkey>/<device>" with a fixed device id of 1.
        val addr = SignalProtocolAddress("${envelope.fromPubKey}/${envelope.fromDevice ?: ""}", 1)
        when (val dec = signalSessionManager.decryptAutoTyped(addr, envelope.encPayload)) {
            is SignalSessionManager.DecryptedPayload.Chat -> {
                val contacts = keyStore.loadContacts()
                val isNewContact = contacts.none { it.identityPubKey == envelope.fromPubKey }
                Log.w("AppContainer", "incoming chat from=${envelope.fromPubKey.take(8)} isRequest=$isNewContact len=${dec.text.length}")

                // Peek at the inner JSON to check for special fields.
                val payload = runCatching {
                    Json { ignoreUnknownKeys = true }.decodeFromString(ChatPayload.serializer(), dec.text)
                }.getOrElse { ChatPayload(dec.text) }

                // Self-sync: a message from our own key addressed to our own key,
                // sent by another of our devices. Written directly as outbound,
                // with syncTo as the other party.
                val isSelfSync = envelope.fromPubKey == envelope.toPubKey
                if (isSelfSync && payload.syncTo != null && (payload.text != null || payload.attachment != null)) {
                    val attachment = payload.attachment
                    val attachmentJson = attachment?.let {
                        Json.encodeToString(AttachmentRefWire.serializer(), it)
                    }
                    val msg = MessageEntity(
                        id = envelope.id,
                        conversationId = myPub,
                        senderId = payload.syncTo,
                        body = payload.text ?: "",
                        timestamp = envelope.timestamp,
                        direction = true,
                        delivered = false,
                        createdAt = System.currentTimeMillis(),
                        attachmentJson = attachmentJson,
                    )
                    messageDao.insert(msg)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.sessionReset == true) {
                    signalStores.sessions.deleteSession(addr)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.readReceipt != null) {
                    ReceiptInbox
                        .handleReadReceipt(messageDao, payload)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.profile != null) {
                    updateContactProfileName(envelope.fromPubKey, payload.profile.displayName)
                    relay.sendEnvelopeAck(envelope.id)
                    // Reciprocate: send back our own profile if we haven't yet.
                    val contact = keyStore.loadContacts()
                        .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                    if (contact != null && contact.profileSentAt == null) {
                        val ok = sendProfile(envelope.fromPubKey, relay)
                        if (ok) {
                            val c2 = keyStore.loadContacts()
                                .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                            if (c2 != null) {
                                keyStore.saveContact(c2.copy(profileSentAt = System.currentTimeMillis()))
                            }
                        }
                    }
                    return
                }

                // Media-key sidecar: store the key under (callId, sender pubkey)
                // before any call signal in the same payload is dispatched.
                payload.mediaKey?.let { mk ->
                    val pub = envelope.fromPubKey
                    if (mk.pubkey == null || mk.pubkey == pub) {
                        runCatching { decodeB64Flexible(mk.key) }.onSuccess {
                            mediaKeyStore.put(mk.callId, pub, it)
                        }
                    }
                }

                // Call signal sidecar: route into the calling subsystem and stop.
                if (payload.callSignal != null) {
                    handleCallSignal(envelope, payload.callSignal)
                    return
                }

                // Sender-key distribution sidecar for group decryption.
                if (payload.groupSkdm != null) {
                    handleGroupSkdm(envelope, payload.groupSkdm, relay)
                    return
                }

                // Group ciphertext sidecar.
                if (payload.group != null) {
                    handleGroupCiphertext(envelope, payload.group, myPub, relay)
                    return
                }

                // Group join-request sidecar: someone is asking to join a group.
                if (payload.text != null && payload.text.startsWith("mesh-group-join-request:")) {
                    handleJoinRequest(envelope, payload.text, relay)
                    return
                }

                // Plain or attachment-bearing chat.
                // Don't skip messages that have an attachment but no text body.
                if (payload.text == null && payload.attachment == null) {
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }
                handlePlainChat(envelope, payload, isNewContact, relay)
            }
            is SignalSessionManager.DecryptedPayload.Control -> {
                handleControlMessage(envelope, dec.message)
            }
            is SignalSessionManager.DecryptedPayload.Failure -> {
                handleDecryptFailure(envelope, dec, relay)
            }
        }
    }
}
