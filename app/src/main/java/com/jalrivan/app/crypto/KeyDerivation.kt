package com.jalrivan.app.crypto

import com.jalrivan.app.signal.SignalIdentity
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import kotlin.text.Charsets

/**
 * HKDF-SHA256 derivation of identity material from a 16-byte seed:
 *   - An Ed25519 32-byte private key for the long-term identity.
 *   - A Signal Protocol identity private key (raw clamped Curve25519 scalar).
 *   - A 32-byte backup key.
 *
 * All three use the same HKDF-SHA256 with an empty salt and distinct `info`
 * domain-separation strings:
 *   jalrivan/ed25519/v1                 → 32 bytes
 *   jalrivan/signal-identity/v1         → 32 bytes (then clamped)
 *   jalrivan/backup/v1                  → 32 bytes
 */
object KeyDerivation {

    private const val SEED_LEN = 16

    private val INFO_ED = "jalrivan/ed25519/v1".toByteArray(Charsets.UTF_8)
    private val INFO_SIG = "jalrivan/signal-identity/v1".toByteArray(Charsets.UTF_8)
    private val INFO_BACKUP = "jalrivan/backup/v1".toByteArray(Charsets.UTF_8)

    /** Expand a 16-byte seed into the user's E2E identity material. */
    fun deriveFromSeed(seed: ByteArray): DerivedIdentity {
        require(seed.size == SEED_LEN) { "seed must be $SEED_LEN bytes, got ${seed.size}" }

        // Each info string yields an independent output from the same seed, so the three keys are
        // unrelated to each other.
        val edPriv = hkdfExpand(seed, INFO_ED, 32)
        val sigRaw = hkdfExpand(seed, INFO_SIG, 32)
        val sigClamped = sigRaw.copyOf()
        // Clears the low 3 bits, e.g. 0xFF becomes 0xF8.
        sigClamped[0] = (sigClamped[0].toInt() and 0xF8).toByte()
        // Infix and/or apply left to right: (b and 0x7F) or 0x40 clears the top bit and sets bit
        // 6, e.g. 0xFF becomes 0x7F and 0x00 becomes 0x40.
        sigClamped[31] = (sigClamped[31].toInt() and 0x7F or 0x40).toByte()

        val edIdentity = run {
            val priv = Ed25519PrivateKeyParameters(edPriv, 0)
            val pub = priv.generatePublicKey().encoded
            val ik = IdentityKey.fromPrivateKeyBytes(edPriv.copyOf())
            // sanity — public key derivation is deterministic
            check(ik.publicKeyBytes.contentEquals(pub))
            ik
        }
        val signalIdentity = SignalIdentity.fromDerivedScalar(sigClamped)

        // The unclamped sigRaw is not returned. Only the clamped scalar leaves this method.
        return DerivedIdentity(edPriv, edIdentity, sigClamped, signalIdentity)
    }

    /** Derive the 32-byte backup encryption key from the seed. */
    fun deriveBackupKey(seed: ByteArray): ByteArray {
        require(seed.size == SEED_LEN) { "seed must be $SEED_LEN bytes, got ${seed.size}" }
        return hkdfExpand(seed, INFO_BACKUP, 32)
    }

    private fun hkdfExpand(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        // An empty salt makes HKDF use a zero-filled salt of hash length, as RFC 5869 specifies.
        gen.init(HKDFParameters(ikm, ByteArray(0), info))
        val out = ByteArray(length)
        gen.generateBytes(out, 0, length)
        return out
    }
}
