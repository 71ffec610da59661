/*
 * Registers and looks up channel handles through a relay. To register, the code stamps a
 * proof-of-work nonce over a pipe-joined payload, builds a record with that nonce, and
 * Ed25519-signs the canonical JSON of the record's fields. It then sends the signed record and
 * waits for an ack or for an error about this handle. To look up, it sends a request and waits for
 * a result or error for the handle. Both methods send from inside onSubscription, so a reply that
 * arrives right after the send still reaches the collector.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.crypto.CanonicalJson
import com.jalrivan.app.network.HandleRelayApi
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.ChannelHandleRecordWire
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ChannelHandleClient(
    private val relay: HandleRelayApi,
) {
    /**
     * Register a channel handle. PoW-stamps the handle payload via [HashcashSolver],
     * builds the canonical JSON record and Ed25519-signs it. Submits and awaits
     * ack/error from the relay.
     *
     * Returns true on ack.
     */
    suspend fun register(
        handle: String,
        channelId: String,
        creatorPub: ByteArray,
        creatorPriv: ByteArray,
        clock: () -> Long = { System.currentTimeMillis() },
    ): Boolean {
        // One timestamp feeds both the PoW payload and the record, so both cover the same ts.
        val ts = clock()
        val pubB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(creatorPub)
        // Pre-stamp PoW over the deterministic "{handle}|{channel_id}|{pub}|{ts}" payload (no sig)
        val powPayload = "$handle|$channelId|$pubB64|$ts".toByteArray(Charsets.UTF_8)
        // This difficulty must match powDifficulty in the record below, since the signed record
        // states the difficulty the nonce was solved at.
        val nonce = HashcashSolver.solveBytes(powPayload, 22)
        val powNonceB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)

        // Build canonical bytes for signing
        val unsignedRecord = ChannelHandleRecordWire(
            handle = handle,
            channelId = channelId,
            creatorPubKey = pubB64,
            hnMultiaddrs = listOf("/jalrivan/pending"),
            ts = ts,
            powDifficulty = 22,
            powNonce = powNonceB64,
            sigB64 = "",
        )
        // The signature covers only the six fields that canonicalize picks, so sigB64 and
        // hnMultiaddrs are outside it and the empty sigB64 here has no effect.
        val canonicalBytes = canonicalize(unsignedRecord)
        val sig = ed25519Sign(creatorPriv, canonicalBytes)
        val sigB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(sig)
        val signedRecord = unsignedRecord.copy(sigB64 = sigB64)

        // A timeout gives null, which becomes false, the same result as an error reply.
        return withTimeoutOrNull(30_000L) {
            relay.events
                .onSubscription { relay.sendRegisterChannelHandle(signedRecord) }
                .first { ev ->
                    ev is RelayEvent.RegisterChannelHandleAckReceived ||
                        (ev is RelayEvent.HandleErrorReceived && ev.handle == handle)
                }
                .let { ev -> ev is RelayEvent.RegisterChannelHandleAckReceived }
        } ?: false
    }

    /**
     * Look up a channel handle; returns null on error or timeout.
     */
    suspend fun lookup(handle: String): ChannelHandleRecordWire? =
        withTimeoutOrNull(15_000L) {
            // An error for this handle also ends the wait, and the safe cast below turns it into
            // null.
            val ev = relay.events
                .onSubscription { relay.sendLookupChannelHandle(handle) }
                .first { ev ->
                    (ev is RelayEvent.LookupChannelHandleResultReceived && ev.handle == handle) ||
                        (ev is RelayEvent.HandleErrorReceived && ev.handle == handle)
                }
            (ev as? RelayEvent.LookupChannelHandleResultReceived)?.record
        }

    /** Serialize a record into the canonical bytes that are signed. */
    internal fun canonicalize(rec: ChannelHandleRecordWire): ByteArray {
        // The signed field set is fixed here; adding a record field leaves it unsigned unless it
        // is also listed.
        val obj = JsonObject(mapOf(
            "channel_id" to JsonPrimitive(rec.channelId),
            "creator_pub_key" to JsonPrimitive(rec.creatorPubKey),
            "handle" to JsonPrimitive(rec.handle),
            "pow_difficulty" to JsonPrimitive(rec.powDifficulty),
            "pow_nonce" to JsonPrimitive(rec.powNonce),
            "ts" to JsonPrimitive(rec.ts),
        ))
        return CanonicalJson.encode(obj)
    }

    /** Ed25519-sign [payload] with the raw private key seed. */
    private fun ed25519Sign(privBytes: ByteArray, payload: ByteArray): ByteArray {
        // The key is built from the 32 bytes starting at offset 0 of privBytes.
        val privateKey = org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(privBytes, 0)
        val signer = org.bouncycastle.crypto.signers.Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(payload, 0, payload.size)
        return signer.generateSignature()
    }
}
