package com.jalrivan.app.crypto

import android.content.Context
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object SeedPhrase {

    // Lazy so the wordlist is only parsed when first needed.
    // Load order: asset injected via init() → classpath resource → error.
    private val wordlist: List<String> by lazy {
        // assetReader is consulted only on first access. If the wordlist is touched before init,
        // the classpath result is cached and a later init has no effect.
        val stream = assetReader?.invoke()
            ?: javaClass.getResourceAsStream("/bip39_wordlist.txt")
            ?: error("BIP-39 wordlist not found (call SeedPhrase.init in Application)")
        // Indices are positions after blank lines are dropped, so the file must list 2048 words in
        // order.
        stream.bufferedReader().readLines().filter { it.isNotBlank() }
    }

    private val wordIndex: Map<String, Int> by lazy {
        wordlist.mapIndexed { i, w -> w to i }.toMap()
    }

    /**
     * Volatile so an assetReader set by init is visible to a lazy load on another thread.
     */
    @Volatile private var assetReader: (() -> InputStream)? = null

    /** Must be called once from Application.onCreate before any generate/validate call on device. */
    fun init(context: Context) {
        // Holding the application context keeps the lambda from retaining an Activity.
        val ctx = context.applicationContext
        assetReader = { ctx.assets.open("bip39_wordlist.txt") }
    }

    /** Generate a fresh 12-word mnemonic from 16 bytes of CSPRNG entropy. */
    @Throws(NoSuchAlgorithmException::class)
    fun generate(): List<String> {
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return fromEntropy(entropy)
    }

    /** Encode 16 bytes of entropy into a 12-word BIP-39 mnemonic. */
    @Throws(NoSuchAlgorithmException::class)
    fun fromEntropy(entropy: ByteArray): List<String> {
        require(entropy.size == 16) { "Entropy must be 16 bytes, got ${entropy.size}" }

        val checksumByte = MessageDigest.getInstance("SHA-256").digest(entropy)[0]
        // 128 entropy bits take 128/32 = 4 checksum bits.
        val checksum     = (checksumByte.toInt() and 0xFF) ushr 4   // top 4 bits

        // Build 132-bit value: 128 entropy bits || 4 checksum bits
        var value = BigInteger(1, entropy).shiftLeft(4) or
                    BigInteger.valueOf(checksum.toLong())

        // 132 bits split into 12 groups of 11 (0..2047), most significant first.
        return (11 downTo 0).map { i ->
            val idx = value.shiftRight(i * 11).and(BigInteger.valueOf(0x7FF)).toInt()
            wordlist[idx]
        }
    }

    /**
     * Decode and checksum-verify a 12-word mnemonic.
     * Returns the 16-byte entropy, or null if any word is unknown or the checksum fails.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun toEntropy(words: List<String>): ByteArray? {
        if (words.size != 12) return null
        // The return exits toEntropy with null at the first unknown word. Lookup is exact and
        // case-sensitive.
        val indices = words.map { wordIndex[it] ?: return null }

        var value = BigInteger.ZERO
        for (idx in indices) {
            value = value.shiftLeft(11) or BigInteger.valueOf(idx.toLong())
        }

        // Dropping the 4 checksum bits leaves the 128 entropy bits.
        val entropy = value.shiftRight(4).toBytes16()
        val checksumBits = value.and(BigInteger.valueOf(0xF)).toInt()
        val expectedBits = (MessageDigest.getInstance("SHA-256").digest(entropy)[0]
                                .toInt() and 0xFF) ushr 4

        return if (checksumBits == expectedBits) entropy else null
    }

    /** Returns true iff all 12 words are valid BIP-39 entries and the checksum passes. */
    @Throws(NoSuchAlgorithmException::class)
    fun validate(words: List<String>): Boolean = toEntropy(words) != null

    /**
     * toByteArray is minimal two's complement, e.g. 17 bytes with a leading 0x00 when the top bit
     * is set, or fewer when leading bytes are zero. This restores exactly 16 bytes.
     */
    private fun BigInteger.toBytes16(): ByteArray {
        val raw = toByteArray()
        return when {
            raw.size == 16 -> raw
            raw.size < 16  -> ByteArray(16 - raw.size) + raw
            else           -> raw.takeLast(16).toByteArray()
        }
    }
}
