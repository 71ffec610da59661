package com.jalrivan.app.groups

import com.jalrivan.app.db.GroupSenderKeyEntity
import com.jalrivan.app.protocol.GroupMessageEnvelopeWire
import com.jalrivan.app.protocol.SenderKeyDistributionWire
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sender-Key symmetric ratchets for group chats.
 *
 * Each `(groupId, senderPubKey, senderDeviceId)` tuple has an independent
 * chain. Every `encrypt()` / `decrypt()` step:
 *   1. messageKey = HMAC(chainKey, 0x01)
 *   2. newChainKey = HMAC(chainKey, 0x02)
 *   3. AEAD-encrypt with messageKey, rotate chain.
 *
 * Each `keyId` has its own chain, seeded by the sender's SKDM for that
 * `keyId`.
 */
class SenderKeyManager(
    private val store: GroupStore,
    private val rng: SecureRandom = SecureRandom(),
) {

    private val decryptMutex = Mutex()
    private val encryptMutex = Mutex()

    /**
     * Mints a fresh own-key for `groupId`, persists it (with our local
     * Ed25519 signing-priv), and returns the distribution wire blob to
     * fan out to the group.
     */
    suspend fun rotateOwnKey(
        groupId: String,
        ownPubKey: String,
        ownDeviceId: String,
    ): SenderKeyDistributionWire {
        val prev = store.latestOwnSenderKey(groupId, ownPubKey, ownDeviceId)
        val nextKeyId = (prev?.keyId ?: -1) + 1

        val chainKey = ByteArray(32).also { rng.nextBytes(it) }
        // Fresh Ed25519 signing pair per keyId.
        val (sigPub, sigPriv) = newEd25519KeyPair()

        store.putSenderKey(
            GroupSenderKeyEntity(
                groupId = groupId,
                senderPubKey = ownPubKey,
                senderDeviceId = ownDeviceId,
                keyId = nextKeyId,
                chainKeyB64 = b64(chainKey),
                signaturePubKeyB64 = b64(sigPub),
                signaturePrivKeyB64 = b64(sigPriv),
            ),
        )

        return SenderKeyDistributionWire(
            groupId = groupId,
            senderPubKey = ownPubKey,
            senderDeviceId = ownDeviceId,
            keyId = nextKeyId,
            chainKeyB64 = b64(chainKey),
            signaturePubKeyB64 = b64(sigPub),
        )
    }

    /**
     * Stores a peer's SKDM. Subsequent decrypt calls operate on the
     * stored chain.
     */
    suspend fun acceptSkdm(skdm: SenderKeyDistributionWire) {
        // A keyId already on file keeps its current (advanced) chain.
        if (store.getSenderKey(
                groupId = skdm.groupId,
                senderPubKey = skdm.senderPubKey,
                senderDeviceId = skdm.senderDeviceId,
                keyId = skdm.keyId,
            ) != null
        ) return
        store.putSenderKey(
            GroupSenderKeyEntity(
                groupId = skdm.groupId,
                senderPubKey = skdm.senderPubKey,
                senderDeviceId = skdm.senderDeviceId,
                keyId = skdm.keyId,
                chainKeyB64 = skdm.chainKeyB64,
                signaturePubKeyB64 = skdm.signaturePubKeyB64,
                // signaturePrivKeyB64 stays null — peers' privs are never
                // transmitted, so we can never sign on their behalf.
                signaturePrivKeyB64 = null,
            ),
        )
    }

    /**
     * Encrypts `plaintext` with the own sender-key and persists the
     * advanced chain key, one call at a time, so sends racing each other
     * never reuse one chain step (the receiver could decrypt only one).
     */
    suspend fun encrypt(
        groupId: String,
        ownPubKey: String,
        ownDeviceId: String,
        plaintext: ByteArray,
    ): GroupMessageEnvelopeWire = encryptMutex.withLock {
        val own = store.latestOwnSenderKey(groupId, ownPubKey, ownDeviceId)
            ?: error("no own sender key for group=$groupId — call rotateOwnKey first")

        val chainKey = b64decode(own.chainKeyB64)
        val (messageKey, newChainKey) = ratchetStep(chainKey)

        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        val gcmCt = aead(messageKey, nonce, aadFor(groupId, ownPubKey, ownDeviceId, own.keyId), plaintext, encrypt = true)

        // Wire ciphertext = nonce || AEAD output; the envelope carries no signature.
        val ct = nonce + gcmCt
        val envelope = GroupMessageEnvelopeWire(
            groupId = groupId,
            senderPubKey = ownPubKey,
            senderDeviceId = ownDeviceId,
            keyId = own.keyId,
            ciphertextB64 = b64(ct),
        )

        // Persist advanced chain key.
        store.putSenderKey(
            own.copy(chainKeyB64 = b64(newChainKey)),
        )

        envelope
    }

    /**
     * Decrypts an incoming envelope using the locally cached sender-key.
     * Returns null if no key for that keyId is on file, if the ciphertext
     * is too short, or if no message key within reach decrypts it.
     *
     * Handles out-of-order arrivals:
     *   • A message whose key was passed over by an earlier forward walk
     *     is decrypted from the skipped-key cache without touching the
     *     chain.
     *   • Forward jumps (up to MAX_SKIP) cache the skipped message-keys
     *     into a bounded map so a later late-arrival can still be
     *     decrypted.
     */
    suspend fun decrypt(env: GroupMessageEnvelopeWire): ByteArray? = decryptMutex.withLock {
        decryptLocked(env)
    }

    private suspend fun decryptLocked(env: GroupMessageEnvelopeWire): ByteArray? {
        fun tryAead(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray? =
            runCatching { aead(key, nonce, aad, input, encrypt = false) }.getOrNull()

        val entity = store.getSenderKey(
            groupId = env.groupId,
            senderPubKey = env.senderPubKey,
            senderDeviceId = env.senderDeviceId,
            keyId = env.keyId,
        ) ?: return null

        val ct = b64decode(env.ciphertextB64)
        if (ct.size < 12 + 16) return null
        val nonce = ct.copyOfRange(0, 12)
        val gcm = ct.copyOfRange(12, ct.size)
        val aad = aadFor(env.groupId, env.senderPubKey, env.senderDeviceId, env.keyId)

        val cacheKey = "${env.groupId}|${env.senderPubKey}|${env.senderDeviceId}|${env.keyId}"

        // 1. Skipped-key lookup. If the message has a cached msgKey,
        //    decrypt with it directly — no ratchet advance, no
        //    persistence churn.
        skippedKeys[cacheKey]?.let { batch ->
            synchronized(batch) {
                val it = batch.iterator()
                while (it.hasNext()) {
                    val (_, mk) = it.next()
                    val plain = tryAead(mk, nonce, aad, gcm)
                    if (plain != null) {
                        it.remove() // consumed — already-seen messages don't repeat.
                        return plain
                    }
                }
            }
        }

        // 2. Walk forward from current chain state. On match: decrypt,
        //    advance the chain (only forward-progress persists), and
        //    bank any skipped msgKeys encountered along the way so a
        //    later arrival of an earlier index still decrypts.
        val currentIdx = recvIndex[cacheKey] ?: 0
        var chainKey = b64decode(entity.chainKeyB64)
        var matched: ByteArray? = null
        val newlyCached = mutableMapOf<Int, ByteArray>()
        for (i in 0..MAX_SKIP) {
            val (messageKey, newChain) = ratchetStep(chainKey)
            val plain = tryAead(messageKey, nonce, aad, gcm)
            if (plain != null) {
                matched = plain
                chainKey = newChain
                break
            }
            newlyCached[currentIdx + i] = messageKey
            chainKey = newChain
        }
        if (matched == null) return null

        // Persist forward-progress. The DB chain-key tracks the latest
        // ratchet STATE; recvIndex tracks the ratchet position just past
        // the matched message.
        store.putSenderKey(entity.copy(chainKeyB64 = b64(chainKey)))
        recvIndex[cacheKey] = currentIdx + newlyCached.size + 1
        if (newlyCached.isNotEmpty()) {
            val map = skippedKeys.getOrPut(cacheKey) { LinkedHashMap() }
            synchronized(map) {
                map.putAll(newlyCached)
                // Trim: drop lowest indices if we've gone over.
                while (map.size > MAX_SKIPPED_CACHE) {
                    val oldest = map.keys.minOrNull() ?: break
                    map.remove(oldest)
                }
            }
        }
        return matched
    }

    // ──────────────────────────────────────────────────────────────────
    // Internals
    // ──────────────────────────────────────────────────────────────────

    /** Per-call ChaCha20-Poly1305 via BouncyCastle lightweight API. */
    private fun aead(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray, encrypt: Boolean): ByteArray {
        val cipher = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        cipher.init(
            /* forEncryption = */ encrypt,
            org.bouncycastle.crypto.params.ParametersWithIV(
                org.bouncycastle.crypto.params.KeyParameter(key),
                nonce,
            ),
        )
        cipher.processAADBytes(aad, 0, aad.size)
        val out = ByteArray(cipher.getOutputSize(input.size))
        var n = cipher.processBytes(input, 0, input.size, out, 0)
        n += cipher.doFinal(out, n)
        return if (n == out.size) out else out.copyOf(n)
    }

    private fun ratchetStep(chain: ByteArray): Pair<ByteArray, ByteArray> {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(chain, "HmacSHA256"))
        val msg = mac.doFinal(byteArrayOf(0x01))
        mac.init(SecretKeySpec(chain, "HmacSHA256"))
        val newChain = mac.doFinal(byteArrayOf(0x02))
        return msg to newChain
    }

    private fun aadFor(groupId: String, sender: String, senderDevice: String, keyId: Int): ByteArray {
        val prefix = "jalrivan/group/v1".toByteArray(Charsets.UTF_8)
        val g = groupId.toByteArray(Charsets.UTF_8)
        val s = sender.toByteArray(Charsets.UTF_8)
        val d = senderDevice.toByteArray(Charsets.UTF_8)
        val ki = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.BIG_ENDIAN).putInt(keyId).array()
        return prefix + g + s + d + ki
    }

    private fun newEd25519KeyPair(): Pair<ByteArray, ByteArray> {
        val gen = org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator()
        gen.init(org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters(rng))
        val pair = gen.generateKeyPair()
        val pub = (pair.public as org.bouncycastle.crypto.params.Ed25519PublicKeyParameters).encoded
        val priv = (pair.private as org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters).encoded
        return pub to priv
    }

    private fun b64(b: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun b64decode(s: String): ByteArray =
        java.util.Base64.getUrlDecoder().decode(s)

    /** Out-of-order arrival support.
     *
     *  • [recvIndex]: per-tuple "next ratchet position". After every
     *    forward-chain decrypt it points just past the matched
     *    position. The DB-stored chain key is the ratchet state
     *    AFTER the `decryptMutex`-locked walk from this position.
     *  • [skippedKeys]: per-tuple `Map<index, messageKey>` cache for
     *    message keys that were computed during a forward-walk but
     *    didn't match — their messages haven't arrived yet. Late
     *    arrivals hit this cache without re-walking the chain. */
    private val recvIndex = ConcurrentHashMap<String, Int>()
    private val skippedKeys = ConcurrentHashMap<String, LinkedHashMap<Int, ByteArray>>()

    companion object {
        /** Maximum forward-jump distance. Beyond this, the chain is
         *  considered broken (sender's state diverged from ours). */
        private const val MAX_SKIP = 1000
        /** Bounded cache of skipped message-keys per sender tuple.
         *  When over capacity, lowest-index keys are evicted. */
        private const val MAX_SKIPPED_CACHE = 2000
    }
}
