/*
 * Finds proof-of-work values by brute-force SHA-256 search until the digest has at least the
 * requested number of leading zero bits, and checks such results. solve hashes Canonical.powInput
 * of sender, recipient, a seconds timestamp and a 16-byte counter, while solveBytes hashes an
 * arbitrary payload followed by an 8-byte counter. Both run one coroutine per available processor
 * on Dispatchers.Default. The first worker to hit completes a shared CompletableDeferred, which
 * every worker polls, and the awaiting scope then cancels the rest.
 */
package com.jalrivan.app.pow

import com.jalrivan.app.crypto.Canonical
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

object HashcashSolver {

    /**
     * equals and hashCode are overridden because a data class would compare the nonce array by
     * reference; these compare its bytes.
     */
    data class Token(val from: String, val to: String, val ts: Long, val nonce: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Token) return false
            return from == other.from && to == other.to && ts == other.ts && nonce.contentEquals(other.nonce)
        }

        override fun hashCode(): Int {
            var result = from.hashCode()
            result = 31 * result + to.hashCode()
            result = 31 * result + ts.hashCode()
            result = 31 * result + nonce.contentHashCode()
            return result
        }
    }

    private const val BATCH = 8_192L
    /**
     * BATCH is a power of two, so count and BATCH_MASK equals zero once every 8192 iterations; for
     * example, 8192 and 8191 gives 0.
     */
    private const val BATCH_MASK = BATCH - 1
    private const val PROGRESS_INTERVAL_MS = 150L

    private fun workerCount(): Int =
        Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    suspend fun solve(from: String, to: String, difficulty: Int): Token {
        require(difficulty in 1..32) { "difficulty out of range" }
        val ts = System.currentTimeMillis() / 1000L
        val nonce = withContext(Dispatchers.Default) {
            coroutineScope {
                val result = CompletableDeferred<ByteArray>()
                val workers = workerCount()
                repeat(workers) {
                    launch {
                        val md = MessageDigest.getInstance("SHA-256")
                        val candidate = ByteArray(32)
                        // Each worker counts upward from its own random 16 bytes, so workers
                        // search different regions without coordinating.
                        val any = ByteArray(16).also { SecureRandom().nextBytes(it) }
                        var count = 0L
                        // Checking isCompleted lets the other workers stop at their next iteration
                        // after a hit, before cancellation reaches them.
                        while (isActive && !result.isCompleted) {
                            md.update(Canonical.powInput(from, to, ts, any))
                            md.digest(candidate, 0, candidate.size)
                            if (leadingZeroBits(candidate) >= difficulty) {
                                result.complete(any.copyOf())
                                break
                            }
                            incrementLE(any)
                            count++
                            if (count and BATCH_MASK == 0L) yield()  // hot loop: yield in bounded batches
                        }
                    }
                }
                // coroutineScope waits for all children, so the remaining workers must be
                // cancelled here or the scope would never return.
                result.await().also { coroutineContext.cancelChildren() }
            }
        }
        return Token(from, to, ts, nonce)
    }

    /**
     * Generic payload solver: searches for an 8-byte big-endian counter suffix such that
     * SHA-256(payload + suffix) has at least [difficulty] leading zero bits. Multi-threaded.
     * Calls [onProgress] roughly every 150ms with the running attempt count.
     */
    suspend fun solveBytes(
        payload: ByteArray,
        difficulty: Int,
        onProgress: ((attemptsSoFar: Long) -> Unit)? = null
    ): ByteArray {
        require(difficulty in 1..32) { "difficulty out of range" }
        val workers = workerCount()
        val attempts = AtomicLong(0L)

        return withContext(Dispatchers.Default) {
            coroutineScope {
                val result = CompletableDeferred<ByteArray>()

                if (onProgress != null) {
                    // The reporter loops until cancelChildren below, and calls onProgress on a
                    // Default dispatcher thread rather than the caller's.
                    launch {
                        while (isActive) {
                            onProgress(attempts.get())
                            delay(PROGRESS_INTERVAL_MS)
                        }
                    }
                }

                // Each worker owns a disjoint arithmetic stream: suffix = initial + k*workers
                repeat(workers) { w ->
                    launch {
                        val md = MessageDigest.getInstance("SHA-256")
                        val candidate = ByteArray(32)
                        val suffix = ByteArray(8)
                        var counter = w.toLong()
                        var localCount = 0L
                        while (isActive && !result.isCompleted) {
                            // Writes the counter big-endian: 258 becomes suffix bytes 00 00 00 00
                            // 00 00 01 02.
                            var tmp = counter
                            for (i in 7 downTo 0) {
                                suffix[i] = (tmp and 0xFF).toByte()
                                tmp = tmp ushr 8
                            }
                            md.update(payload)
                            md.update(suffix)
                            md.digest(candidate, 0, candidate.size)
                            if (leadingZeroBits(candidate) >= difficulty) {
                                result.complete(suffix.copyOf())
                                break
                            }
                            counter += workers
                            localCount++
                            // hot CPU work: yield periodically
                            if (localCount and BATCH_MASK == 0L) {
                                // Attempts are added only in whole batches, so the reported count
                                // lags by up to 8191 per worker and a final partial batch is never
                                // counted.
                                attempts.addAndGet(BATCH)
                                yield()
                            }
                        }
                    }
                }

                val suffix = result.await()
                // Cancelling also stops the progress reporter, whose loop would otherwise keep the
                // scope open forever.
                coroutineContext.cancelChildren()
                suffix
            }
        }
    }

    /**
     * Recomputes the digest the solver tested, so a token from solve passes for any difficulty up
     * to the one it was solved at.
     */
    fun verify(token: Token, difficulty: Int): Boolean {
        val candidate = MessageDigest.getInstance("SHA-256")
            .digest(Canonical.powInput(token.from, token.to, token.ts, token.nonce))
        return leadingZeroBits(candidate) >= difficulty
    }

    /**
     * Counts zero bits from the most significant bit of byte 0 and stops at the first one bit. For
     * bytes 00 1F this gives 8 + 3 = 11, and an all-zero 32-byte digest gives 256.
     */
    internal fun leadingZeroBits(bytes: ByteArray): Int {
        var bits = 0
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            if (v == 0) { bits += 8; continue }
            for (i in 7 downTo 0) if ((v shr i) and 1 == 0) bits++ else return bits
            return bits
        }
        return bits
    }

    /**
     * Treats byte 0 as least significant and carries upward: FF 00 becomes 00 01, and an array of
     * all FF wraps to all zero.
     */
    private fun incrementLE(b: ByteArray) {
        for (i in b.indices) {
            val v = (b[i].toInt() and 0xFF) + 1
            b[i] = v.toByte()
            if (v < 256) return
        }
    }
}
