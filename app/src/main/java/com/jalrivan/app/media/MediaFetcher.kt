package com.jalrivan.app.media

import com.jalrivan.app.crypto.MediaBlobCodec
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Issues a media fetch request over the relay and suspends until a
 * matching `media_blob` / `media_error` arrives via the relay events
 * flow, or [timeoutMs] elapses.
 *
 * The signature input is:
 *   utf8(mediaId) || uint64BE(tsUnix)
 * The [signer] returns the signature for that input; we base64url-encode
 * it (no padding) before sending.
 */
class MediaFetcher(
    private val relay: RelayConnection,
    private val cache: MediaCache,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
    private val signer: (ByteArray) -> ByteArray,
) {

    /**
     * Returns the decrypted plaintext on success, null on timeout or
     * any error. Caches the result keyed by [mediaId] so a subsequent
     * call is instant.
     */
    suspend fun fetch(
        mediaId: String,
        keyB64: String,
        mimeType: String,
        sizeBytes: Long,
        timeoutMs: Long = 60_000L,
    ): ByteArray? {
        // A cache hit returns before any clock read, signing or relay traffic.
        cache.get(mediaId)?.let { return it }

        val tsUnix = clock()
        // Signed input is the UTF-8 id followed by the 8-byte big-endian timestamp; id "ab" at ts
        // 1 gives 61 62 00 00 00 00 00 00 00 01.
        val msg = mediaId.toByteArray(Charsets.UTF_8) + tsBE(tsUnix)
        val sig = signer(msg)
        val sigB64 = base64UrlNoPad(sig)

        var sentOk = true
        val received: RelayEvent? = withTimeoutOrNull(timeoutMs) {
            // Sending from onSubscription means the collector is already attached, so a reply that
            // arrives right after the send cannot be missed.
            relay.events
                .onSubscription { if (!relay.sendMediaFetch(mediaId, sigB64, tsUnix)) sentOk = false }
                .first { event ->
                    (event is RelayEvent.MediaBlobReceived && event.mediaId == mediaId) ||
                        (event is RelayEvent.MediaErrorReceived && event.mediaId == mediaId)
                }
        }
        // A failed send yields null even if a matching event arrived within the wait.
        if (!sentOk) return null
        // Timeout and media_error both end here as null.
        val blob = received as? RelayEvent.MediaBlobReceived ?: return null
        val blobB64 = blob.blobB64 ?: return null
        // The MIME decoder fallback accepts line-wrapped base64 that the basic decoder rejects.
        val blobBytes = try {
            Base64.getDecoder().decode(blobB64)
        } catch (_: Throwable) {
            try { Base64.getMimeDecoder().decode(blobB64) } catch (_: Throwable) { return null }
        }
        // The key uses the URL-safe alphabet, unlike the blob.
        val key = try {
            Base64.getUrlDecoder().decode(keyB64)
        } catch (_: Throwable) { return null }
        val plaintext = MediaBlobCodec.decrypt(key, blobBytes, mimeType, sizeBytes) ?: return null
        cache.put(mediaId, plaintext)
        return plaintext
    }

    private fun tsBE(t: Long): ByteArray {
        return ByteBuffer.allocate(8)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(t)
            .array()
    }

    private fun base64UrlNoPad(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
