package com.jalrivan.app.invite

import java.util.Base64

data class InviteLink(
    val homeNodeId: String,
    val inviteId: ByteArray,
    val ownerSig: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InviteLink) return false
        return homeNodeId == other.homeNodeId &&
            inviteId.contentEquals(other.inviteId) &&
            ownerSig.contentEquals(other.ownerSig)
    }

    override fun hashCode(): Int {
        var result = homeNodeId.hashCode()
        result = 31 * result + inviteId.contentHashCode()
        result = 31 * result + ownerSig.contentHashCode()
        return result
    }

    companion object {
        private val urlEnc = Base64.getUrlEncoder().withoutPadding()
        private val urlDec = Base64.getUrlDecoder()

        fun format(homeNodeId: String, inviteId: ByteArray, ownerSig: ByteArray): String {
            require(inviteId.size == 16) { "inviteId must be 16 bytes" }
            require(ownerSig.size == 64) { "ownerSig must be 64 bytes" }
            return "mesh://invite/$homeNodeId/${urlEnc.encodeToString(inviteId)}#${urlEnc.encodeToString(ownerSig)}"
        }

        fun parse(link: String): InviteLink =
            parseOrNull(link) ?: throw IllegalArgumentException("invalid invite link: $link")

        fun parseOrNull(link: String): InviteLink? {
            if (!link.startsWith("mesh://invite/")) return null
            val rest = link.removePrefix("mesh://invite/")
            val hashIdx = rest.indexOf('#')
            // A value of 0 or below rejects both a missing '#' and an empty path before it.
            if (hashIdx <= 0) return null
            val pathPart = rest.substring(0, hashIdx)
            val fragPart = rest.substring(hashIdx + 1)
            val slashIdx = pathPart.indexOf('/')
            // The node ID must be non-empty; anything after the first slash, including further
            // slashes, goes to the id decoder, which rejects '/' and yields null.
            if (slashIdx <= 0) return null
            val nodeId = pathPart.substring(0, slashIdx)
            val inviteIdB64 = pathPart.substring(slashIdx + 1)
            // Decoder exceptions become null, and the decoded length is checked next: 22 unpadded
            // characters decode to the required 16 bytes, and 86 to the 64 signature bytes.
            val inviteId = runCatching { urlDec.decode(inviteIdB64) }.getOrNull() ?: return null
            if (inviteId.size != 16) return null
            val sig = runCatching { urlDec.decode(fragPart) }.getOrNull() ?: return null
            if (sig.size != 64) return null
            return InviteLink(nodeId, inviteId, sig)
        }
    }
}
