package com.jalrivan.app.media

import android.content.Context
import java.io.File

class MediaCache(context: Context, private val capBytes: Long = DEFAULT_CAP_BYTES) {
    private val dir = File(context.filesDir, "media").apply { mkdirs() }

    fun put(mediaId: String, plaintext: ByteArray) {
        val f = file(mediaId) ?: throw IllegalArgumentException("invalid media id")
        f.writeBytes(plaintext)
        // Eviction runs after the write so the new file counts toward the total. If the new file
        // alone exceeds the cap, it is deleted too.
        evictIfOverCap()
    }

    fun get(mediaId: String): ByteArray? {
        val f = file(mediaId) ?: return null
        if (!f.exists()) return null
        // Touching the timestamp on read makes eviction least-recently-used rather than
        // oldest-written.
        f.setLastModified(System.currentTimeMillis())
        return f.readBytes()
    }

    fun has(mediaId: String): Boolean = file(mediaId)?.exists() == true

    // Resolves a media id to a file directly inside the cache directory, or null if it would leave it.
    private fun file(mediaId: String): File? {
        if (mediaId.isEmpty()) return null
        val f = File(dir, mediaId)
        // Comparing canonical parents rejects ids such as "../x" or "a/b".
        return if (f.canonicalFile.parentFile == dir.canonicalFile) f else null
    }

    // Deletes the least recently used files until the total size fits the cap.
    private fun evictIfOverCap() {
        // A null listing counts as an empty directory.
        val files = (dir.listFiles() ?: emptyArray()).sortedBy { it.lastModified() }
        var total = files.sumOf { it.length() }
        var i = 0
        while (total > capBytes && i < files.size) {
            total -= files[i].length()
            files[i].delete()
            i++
        }
    }

    companion object { const val DEFAULT_CAP_BYTES = 500L * 1024 * 1024 }
}
