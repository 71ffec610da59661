/*
 * Publishes signed invites through a relay and claims invites by id. publish signs a canonical
 * encoding of id, public key and expiry, sends that descriptor, and returns a link carrying the
 * same signature. claim listens on the relay's event stream, sends the claim, and waits for a
 * receipt or a terminal error. Received receipts are kept in memory, keyed by owner public key,
 * until takePending removes them.
 */
package com.jalrivan.app.invite

import com.jalrivan.app.crypto.Canonical
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.protocol.ClaimReceiptWire
import com.jalrivan.app.protocol.InviteDescriptorWire
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class InviteManager(
    private val identity: Identity,
    private val relay: RelayConnection
) {
    private val urlEnc = Base64.getUrlEncoder().withoutPadding()

    data class IssuedInvite(
        val inviteId: ByteArray,
        val link: String,
        val expiry: Long
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IssuedInvite) return false
            return inviteId.contentEquals(other.inviteId) &&
                link == other.link &&
                expiry == other.expiry
        }

        override fun hashCode(): Int {
            var result = inviteId.contentHashCode()
            result = 31 * result + link.hashCode()
            result = 31 * result + expiry.hashCode()
            return result
        }
    }

    // 暂存区：key = ownerPub，value = ClaimReceiptWire
    // 只在内存中，不持久化
    private val pendingClaim = ConcurrentHashMap<String, ClaimReceiptWire>()

    fun publish(homeNodeId: String, ttlSeconds: Long = 86400): IssuedInvite {
        // A fresh random 16-byte id is created, which is the size InviteLink.format requires.
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Expiry is in Unix seconds; with the default TTL, a publish at 1,000,000 s expires at
        // 1,086,400.
        val expiry = System.currentTimeMillis() / 1000 + ttlSeconds
        val pubKey = identity.identityKey.encodedPublicKey()
        val inviteIdB64 = urlEnc.encodeToString(id)
        val inputBytes = Canonical.inviteInput(inviteIdB64, pubKey, expiry)
        val sig = identity.identityKey.sign(inputBytes)
        val descriptor = InviteDescriptorWire(
            inviteId = inviteIdB64,
            ownerPub = pubKey,
            expiry = expiry,
            ownerSig = sig
        )
        relay.publishInvite(descriptor)
        // The link embeds the same signature sent to the relay, so a holder of the link has the
        // descriptor's exact ownerSig.
        val link = InviteLink.format(homeNodeId, id, sig)
        return IssuedInvite(id, link, expiry)
    }

    fun cancel(inviteId: ByteArray) {
        relay.cancelInvite(urlEnc.encodeToString(inviteId))
    }

    /**
     * Returns the relay's receipt, or null on a listed error or when timeoutMs passes first.
     */
    suspend fun claim(inviteIdB64Url: String, timeoutMs: Long = 10_000): ClaimReceiptWire? {
        val deferred = CompletableDeferred<ClaimReceiptWire?>()
        // 监听回执或终止性错误，完成 deferred；结束后按该 Job 取消订阅
        // Started undispatched, so it is subscribed before the claim below is sent.
        val job = MainScope().launch(start = CoroutineStart.UNDISPATCHED) {
            relay.events.collect { event ->
                when (event) {
                    is RelayEvent.ClaimReceiptReceived ->
                        if (!deferred.isCompleted) deferred.complete(event.receipt)
                    is RelayEvent.ErrorReceived -> {
                        // Only these four reasons end the wait with null; other errors are
                        // ignored, and the call then ends at the timeout.
                        if (event.reason in setOf(
                                "invite_not_found",
                                "invite_expired",
                                "invite_already_claimed",
                                "invalid_signature"
                            )
                        ) {
                            if (!deferred.isCompleted) deferred.complete(null)
                        }
                    }
                    else -> {}
                }
            }
        }
        val pub = identity.identityKey.encodedPublicKey()
        // A timeout yields null; finally cancels the collector whether the claim returns, times
        // out or throws.
        val r = try {
            relay.claimInvite(inviteIdB64Url, pub)
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } finally {
            job.cancel()
        }
        // Only a received receipt is stored; a second receipt for the same owner key replaces the
        // first.
        if (r != null) pendingClaim[r.ownerPub] = r
        return r
    }

    /** 拿到后同时从 pendingClaim 删除（一次性消费）。 */
    fun takePending(ownerPub: String): ClaimReceiptWire? = pendingClaim.remove(ownerPub)

    /** 只读查看，不删除。 */
    fun peekPending(ownerPub: String): ClaimReceiptWire? = pendingClaim[ownerPub]
}
