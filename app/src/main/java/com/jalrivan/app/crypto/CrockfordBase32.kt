package com.jalrivan.app.crypto

import java.security.SecureRandom

/**
 * Crockford base32 invite codes of 12 characters.
 *
 * The alphabet omits the letters I, L, O and U, so a code can be read
 * aloud or transcribed without mistaking a letter for a digit.
 */
object CrockfordBase32 {

    /** Crockford's alphabet — uppercase, no I/L/O/U. */
    const val ALPHABET: String = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val random = SecureRandom()

    /**
     * Generate a random uppercase Crockford code of [length] characters,
     * without separators.
     */
    fun generateCode(length: Int): String {
        val sb = StringBuilder(length)
        repeat(length) {
            // Each character is uniform over 32 symbols and carries 5 bits, so a 12-character code
            // holds 60 bits.
            val idx = random.nextInt(ALPHABET.length)
            sb.append(ALPHABET[idx])
        }
        return sb.toString()
    }

    /**
     * Normalise a user-supplied code (strip `-`/spaces, uppercase) and
     * validate. Returns the canonicalised 12-char code or throws.
     */
    fun normalize(input: String): String {
        // Only '-' and ' ' are removed, so tabs fail. Lowercase input is accepted, but I, L, O and
        // U are rejected rather than mapped to digits.
        val stripped = input.filter { it != '-' && it != ' ' }.uppercase()
        // The length is checked after stripping, so "ABCD-EFGH-JKMN" passes.
        require(stripped.length == 12) {
            "Code must be exactly 12 chars (got ${stripped.length})"
        }
        for (c in stripped) {
            require(c in ALPHABET) { "Code contains invalid characters" }
        }
        return stripped
    }

    /** True if [input] is a 12-char Crockford code (after dash strip). */
    fun isValid(input: String): Boolean {
        // This applies the same rules as normalize but returns false instead of throwing.
        val stripped = input.filter { it != '-' && it != ' ' }.uppercase()
        if (stripped.length != 12) return false
        return stripped.all { it in ALPHABET }
    }
}
