/*
 * Encrypts media under a fresh random 32-byte key, uploads the ciphertext to the relay, and
 * returns a reference that holds the id and key needed to fetch and decrypt it. The id is the
 * unpadded URL-safe Base64 of the ciphertext's SHA-256. The signer signs that id's UTF-8 bytes
 * followed by the plaintext size as 8 big-endian bytes. For image MIME types a thumbnail is also
 * built from the plaintext. The call suspends until the relay acks or rejects that id, or the
 * timeout passes, and every failure surfaces as MediaUploadException with a reason string.
 */
package com.jalrivan.app.media

import com.jalrivan.app.crypto.MediaBlobCodec
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull

class MediaUploader(
    private val relay: RelayConnection,
    private val rng: SecureRandom = SecureRandom(),
    private val signer: (ByteArray) -> ByteArray,
) {
    suspend fun upload(
        plaintext: ByteArray,
        mimeType: String,
        displayName: String,
        ackTimeoutMs: Long = 60_000L,
    ): AttachmentRefWire {
        // The limit applies to plaintext before encryption: 32 MiB is 33,554,432 bytes, and a
        // payload of exactly that size passes.
        if (plaintext.size > MAX_MEDIA_BYTES) throw MediaUploadException("too_large")

        val mediaKey = ByteArray(32).also { rng.nextBytes(it) }
        val ciphertext = MediaBlobCodec.encrypt(mediaKey, plaintext, mimeType, plaintext.size.toLong())
        // A 32-byte digest encodes to 43 characters without padding.
        val mediaId = base64UrlNoPad(sha256(ciphertext))

        // For a 1000-byte plaintext the appended suffix is 00 00 00 00 00 00 03 E8.
        val signedInput = mediaId.toByteArray(Charsets.UTF_8) + sizeBE(plaintext.size.toLong())
        val signature = base64UrlNoPad(signer(signedInput))

        // The choice rests on the MIME prefix alone, and ThumbnailBuilder may still return null
        // after its own header check, so thumbnailB64 can be null for images too.
        val thumbnail = if (mimeType.startsWith("image/")) ThumbnailBuilder.build(plaintext) else null

        // The upload is sent only once the wait below is subscribed to the relay's events (which keep
        // none for late subscribers), so an ack that comes back at once is not missed. Only events for
        // this mediaId count. If neither an ack nor an error arrives in time, the upload fails with
        // "timeout".
        val ack = withTimeoutOrNull(ackTimeoutMs) {
            relay.events.onSubscription {
                if (!relay.sendMediaUpload(mediaId, ciphertext, plaintext.size.toLong(), signature)) {
                    // This throw happens inside the timeout block but is not a timeout, so it
                    // propagates as send_failed instead of becoming null.
                    throw MediaUploadException("send_failed")
                }
            }.first { ev ->
                (ev is RelayEvent.MediaUploadAckReceived && ev.mediaId == mediaId) ||
                    (ev is RelayEvent.MediaErrorReceived && ev.mediaId == mediaId)
            }
        } ?: throw MediaUploadException("timeout")

        // first returns a plain RelayEvent, so the else branch is needed for the when to cover
        // every type.
        when (ack) {
            is RelayEvent.MediaUploadAckReceived -> { /* ok */ }
            is RelayEvent.MediaErrorReceived -> throw MediaUploadException(ack.reason)
            else -> throw MediaUploadException("unexpected")
        }

        // The media key leaves this method only inside this reference, and sizeBytes is the
        // plaintext length, not the ciphertext length.
        return AttachmentRefWire(
            mediaId = mediaId,
            keyB64 = base64UrlNoPad(mediaKey),
            mimeType = mimeType,
            displayName = displayName,
            sizeBytes = plaintext.size.toLong(),
            thumbnailB64 = thumbnail?.let { base64UrlNoPad(it) },
        )
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun sizeBE(s: Long): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(s).array()
    private fun base64UrlNoPad(b: ByteArray) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    companion object {
        // 32 × 1024 × 1024 = 33,554,432, still well within Int range.
        const val MAX_MEDIA_BYTES = 32 * 1024 * 1024
    }
}
