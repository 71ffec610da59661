/*
 * Builds a small JPEG thumbnail from raw image bytes, or returns null when the header is not
 * recognised or decoding fails. The image is shrunk so its longer side fits 256 pixels while
 * keeping its aspect ratio. It is then compressed starting at quality 75 and stepping down by 10
 * until the output fits 4096 bytes. The last quality tried is returned even if it is still too
 * large. Both bitmaps are recycled in finally blocks, so they are freed on every exit path.
 */
package com.jalrivan.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ThumbnailBuilder {
    private const val MAX_DIMENSION = 256
    private const val MAX_BYTES = 4096
    private const val START_QUALITY = 75
    private const val MIN_QUALITY = 30

    fun build(imageBytes: ByteArray): ByteArray? {
        // The header check runs before decoding, so unmatched bytes never reach the decoder.
        if (!hasImageMagicBytes(imageBytes)) return null
        val src = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        try {
            val (w, h) = scaleDimensions(src.width, src.height)
            val scaled = Bitmap.createScaledBitmap(src, w, h, true)
            try {
                var quality = START_QUALITY
                // The qualities tried are 75, 65, 55, 45 and 35; at 35, 35 − 10 = 25 is below 30,
                // so that output is returned whatever its size.
                while (quality >= MIN_QUALITY) {
                    ByteArrayOutputStream().use { out ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        val bytes = out.toByteArray()
                        if (bytes.size <= MAX_BYTES || quality - 10 < MIN_QUALITY) return bytes
                    }
                    quality -= 10
                }
            } finally {
                // The identity check keeps the same bitmap from being recycled twice, since
                // createScaledBitmap can hand back src when the size is unchanged.
                if (scaled !== src) scaled.recycle()
            }
        } finally {
            src.recycle()
        }
        // Not reached, since the lowest quality tried is always returned.
        return null
    }

    private fun hasImageMagicBytes(b: ByteArray): Boolean {
        // Inputs shorter than 4 bytes are rejected before any index is read.
        if (b.size < 4) return false
        val b0 = b[0].toInt() and 0xFF
        val b1 = b[1].toInt() and 0xFF
        val b2 = b[2].toInt() and 0xFF
        val b3 = b[3].toInt() and 0xFF
        if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) return true              // JPEG
        if (b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47) return true // PNG
        if (b0 == 0x47 && b1 == 0x49 && b2 == 0x46 && b3 == 0x38) return true // GIF87a/89a
        // This check reads bytes 8 to 11, so it requires at least 12 bytes.
        if (b.size >= 12 && b0 == 0x52 && b1 == 0x49 && b2 == 0x46 && b3 == 0x46 &&
            (b[8].toInt() and 0xFF) == 0x57 && (b[9].toInt() and 0xFF) == 0x45 &&
            (b[10].toInt() and 0xFF) == 0x42 && (b[11].toInt() and 0xFF) == 0x50
        ) return true
        // Only two header bytes are compared for this format.
        if (b0 == 0x42 && b1 == 0x4D) return true                           // BMP
        return false
    }

    /**
     * When the width is greater than or equal to the height, the width is pinned to 256; otherwise
     * the height is pinned to 256.
     */
    private fun scaleDimensions(w: Int, h: Int): Pair<Int, Int> {
        // Images already within 256 on both sides keep their size and are never upscaled.
        if (w <= MAX_DIMENSION && h <= MAX_DIMENSION) return w to h
        return if (w >= h) {
            val outW = MAX_DIMENSION
            // Example: 1000×500 becomes 256×128. Integer division truncates, so 5000×10 gives 0,
            // which is raised to 1. A square 400×400 takes this branch and becomes 256×256.
            val outH = (h * MAX_DIMENSION / w).coerceAtLeast(1)
            outW to outH
        } else {
            val outH = MAX_DIMENSION
            val outW = (w * MAX_DIMENSION / h).coerceAtLeast(1)
            outW to outH
        }
    }
}
