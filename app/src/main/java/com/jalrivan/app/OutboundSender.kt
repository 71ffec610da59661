/*
 * Encrypts chat payloads with Signal sessions and hands them to a relay, one envelope per
 * recipient device. sendEncryptedToPeer picks the devices and fetches a prekey bundle over the
 * relay for any device without a session. It then encrypts and wraps the result with the first
 * authorisation available: a stored accept receipt, a pending invite claim, or a freshly solved
 * hashcash token. The send helpers below serialise a ChatPayload to JSON and pass it to the
 * container's sendEncryptedToPeer rather than to this class's method. One mutex orders every
 * encrypt-and-send loop run through this instance's sendEncryptedToPeer.
 */
package com.jalrivan.app

import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.model.ProfileWire
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.AcceptReceiptWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.PowTokenWire
import com.jalrivan.app.protocol.PreKeyBundleResponse
import com.jalrivan.app.protocol.SendMessageWire
import com.jalrivan.app.signal.SignalResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import java.util.Base64
import java.util.UUID

class OutboundSender(private val container: AppContainer) {
    /**
     * Held for the whole per-device loop, so concurrent sends from this instance encrypt and
     * transmit one at a time and Signal session updates for an address happen in call order.
     */
    private val outboundSendMutex = Mutex()

    suspend fun sendEncryptedToPeer(
        toPubKey: String,
        plaintext: String,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Without a local identity there is no sender key for the envelope, so the send reports
        // false before touching the relay.
        val identity = container.keyStore.loadIdentity() ?: return@withContext false
        val senderPub = identity.identityKey.encodedPublicKey()
        val senderDeviceId = container.keyStore.deviceId()
        val deviceManager = container.newDeviceListManager(relay)

        // Sending to our own key targets our other devices. The full list is fetched and this
        // device is dropped, so devices A, B and C with ours being B gives A and C. An empty or
        // missing list means no sends and a false result.
        val recipientDeviceIds = if (toPubKey == senderPub) {
            deviceManager.fetch(toPubKey)?.devices?.map { it.deviceId }.orEmpty()
                .filterNot { it == senderDeviceId }
        } else {
            deviceManager.devicesFor(toPubKey)
        }

        // The receipt of an invite claimed from this recipient authorises the first message, as in
        // SendMessageUseCase; it is used once.
        val claim = container.inviteManager.takePending(toPubKey)
        outboundSendMutex.withLock {
            var atLeastOne = false
            for (recipientDeviceId in recipientDeviceIds) {
                // Each device gets its own session address, the key and device id joined by a
                // slash, always with Signal device number 1.
                val address = SignalProtocolAddress("$toPubKey/$recipientDeviceId", 1)
                // An existing session needs no bundle. Otherwise a device whose bundle cannot be
                // fetched is skipped rather than failing the whole send.
                val bundle = if (container.signalStores.sessions.containsSession(address)) {
                    null
                } else {
                    val bundleResponse = fetchBundleForDevice(toPubKey, recipientDeviceId, relay) ?: continue
                    buildPreKeyBundle(bundleResponse)
                }
                // Encrypting with a bundle starts a new session. An untrusted identity result
                // publishes the peer key on untrustedIdentities, and any other failure skips the
                // device silently.
                when (val enc = container.signalSessionManager.encrypt(address, bundle, plaintext)) {
                    is SignalResult.Success -> {
                        // The result becomes true once any device encrypts, even if other devices
                        // fail; relay delivery is not checked.
                        atLeastOne = true
                        // With no caller id, every device gets its own random id; a supplied id is
                        // shared by all envelopes of this call.
                        val id = messageId ?: UUID.randomUUID().toString()
                        val envelope = Envelope(
                            id = id,
                            fromPubKey = senderPub,
                            fromDevice = senderDeviceId,
                            toPubKey = toPubKey,
                            toDevice = recipientDeviceId,
                            encPayload = enc.value,
                            timestamp = System.currentTimeMillis() / 1000,
                        )
                        // A stored accept receipt from the recipient takes precedence over the
                        // invite claim and proof of work; the one claim taken above may be
                        // attached for every device of this call.
                        val entity = container.acceptReceiptStore.loadReceived(toPubKey, senderPub)
                        val wire = if (entity != null) {
                            SendMessageWire(
                                envelope = envelope,
                                acceptReceipt = AcceptReceiptWire(
                                    receiverPub = entity.receiver_pub,
                                    senderPub = entity.sender_pub,
                                    issuedAt = entity.issued_at,
                                    signature = entity.signature,
                                ),
                            )
                        } else if (claim != null) {
                            SendMessageWire(envelope = envelope, inviteClaim = claim)
                        } else {
                            // No accept receipt yet: first contact needs a proof-of-work token
                            val pair = HashcashSolver.solve(senderPub, toPubKey, 18)
                            // The token binds sender and recipient keys to the solver's timestamp
                            // and nonce, and it is solved afresh for each device that reaches this
                            // branch.
                            SendMessageWire(
                                envelope = envelope,
                                powToken = PowTokenWire(
                                    sender_pub = senderPub,
                                    recipient_pub = toPubKey,
                                    ts = pair.ts,
                                    nonce = pair.nonce,
                                ),
                            )
                        }
                        relay.sendSendMessage(wire)
                    }
                    is SignalResult.UntrustedIdentity -> container.untrustedIdentities.tryEmit(toPubKey)
                    else -> Unit
                }
            }
            atLeastOne
        }
    }

    /**
     * Passes already serialised JSON to the container's sendEncryptedToPeer, without the self-sync
     * copy that sendDirectMessage adds.
     */
    suspend fun sendDirectChatPayload(
        toPubKey: String,
        payloadJson: String,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean = container.sendEncryptedToPeer(toPubKey, payloadJson, relay, messageId)

    /**
     * Sends [payload] to [toPubKey], then a sync copy to our own other devices.
     */
    suspend fun sendDirectMessage(
        toPubKey: String,
        payload: ChatPayload,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean {
        // explicitNulls = false drops null fields from the output, while encodeDefaults keeps
        // fields that hold their default values.
        val json = Json { encodeDefaults = true; explicitNulls = false }
        val sent = container.sendEncryptedToPeer(
            toPubKey,
            json.encodeToString(ChatPayload.serializer(), payload),
            relay,
            messageId,
        )
        val identity = container.keyStore.loadIdentity()
        if (identity != null) {
            // syncTo tells our other devices which conversation this copy belongs to.
            val syncPayload = payload.copy(syncTo = toPubKey)
            container.sendEncryptedToPeer(
                identity.identityKey.encodedPublicKey(),
                json.encodeToString(ChatPayload.serializer(), syncPayload),
                relay,
            )
        }
        // Only the outcome of the peer send is returned; whether the sync copy went out is
        // ignored.
        return sent
    }

    suspend fun sendDirectText(
        toPubKey: String,
        text: String,
        relay: RelayConnection,
    ): Boolean {
        // With encodeDefaults off, a ChatPayload built only from text encodes just the text and
        // any field that differs from its default.
        val json = Json { encodeDefaults = false; ignoreUnknownKeys = true }
        return container.sendDirectChatPayload(
            toPubKey,
            json.encodeToString(ChatPayload.serializer(), ChatPayload(text = text)),
            relay,
        )
    }

    suspend fun sendProfile(toPubKey: String, relay: RelayConnection): Boolean {
        val identity = container.keyStore.loadIdentity() ?: return false
        val raw = identity.displayName ?: return false
        // The name is trimmed and cut to 64 characters, so "  Ana  " becomes "Ana". A blank name
        // sends nothing and returns false.
        val label = raw.trim().take(64).ifEmpty { return false }
        val json = Json { encodeDefaults = false; ignoreUnknownKeys = true }
        return container.sendDirectChatPayload(
            toPubKey,
            json.encodeToString(
                ChatPayload.serializer(),
                ChatPayload(profile = ProfileWire(label)),
            ),
            relay,
        )
    }

    /**
     * Turns a relay bundle response into a libsignal PreKeyBundle. A missing identity key, signed
     * prekey or Kyber prekey throws, and that exception propagates out of sendEncryptedToPeer.
     */
    private fun buildPreKeyBundle(r: PreKeyBundleResponse): PreKeyBundle {
        val rawIdentity = Base64.getUrlDecoder().decode(checkNotNull(r.identityPub))
        // The URL-safe Base64 identity key is decoded and given a one-byte prefix before it is
        // parsed as an IdentityKey.
        val identityPublic = IdentityKey(byteArrayOf(0x05) + rawIdentity, 0)
        val signedPreKey = checkNotNull(r.signedPreKey)
        val signedRecord = SignedPreKeyRecord(signedPreKey.blob)
        // The one-time prekey is optional; without it the bundle carries NULL_PRE_KEY_ID and a null key.
        val oneTime = r.oneTimePreKey?.let { PreKeyRecord(it.blob) }
        val kyber = r.signedKyberPreKey ?: error("bundle without signed_kyber_prekey")
        return PreKeyBundle(
            0,
            1,
            oneTime?.id ?: PreKeyBundle.NULL_PRE_KEY_ID,
            oneTime?.keyPair?.publicKey,
            signedRecord.id,
            signedRecord.keyPair.publicKey,
            signedRecord.signature,
            identityPublic,
            kyber.keyId,
            KEMPublicKey(kyber.publicKey),
            kyber.signature,
        )
    }

    /**
     * Asks the relay for one device's bundle and waits up to ten seconds for the next bundle
     * event. A timeout or a response marked not found gives null, which makes the caller skip that
     * device.
     */
    private suspend fun fetchBundleForDevice(
        toPubKey: String,
        recipientDeviceId: String,
        relay: RelayConnection,
    ): PreKeyBundleResponse? {
        val resp = withTimeoutOrNull(10_000) {
            // Sending the request from onSubscription means the collector is already listening
            // when the reply arrives, so a fast response cannot be missed.
            relay.events
                .onSubscription { relay.fetchPreKeyBundle(toPubKey, recipientDeviceId) }
                .first { it is RelayEvent.PreKeyBundleReceived }
                .let { (it as RelayEvent.PreKeyBundleReceived).response }
        }
        if (resp == null || !resp.found) return null
        return resp
    }
}
