package com.jalrivan.app.groups

import android.net.Uri
import java.util.Base64

object GroupInviteCodec {

    fun build(
        groupId: String,
        inviterPubKey: String,
        role: GroupRole,
        expMs: Long,
        signer: (ByteArray) -> ByteArray
    ): String {
        val msg = canonicalPayload(groupId, inviterPubKey, role, expMs)
        // URL-safe, unpadded Base64 has no ':', so the signature survives the colon-separated
        // join-request body.
        val sigB64 = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(signer(msg))
        return Uri.Builder()
            .scheme("mesh").authority("group")
            .appendPath(groupId)
            .appendQueryParameter("inviter", inviterPubKey)
            .appendQueryParameter("role", role.name)
            .appendQueryParameter("exp", expMs.toString())
            .appendQueryParameter("sig", sigB64)
            .build().toString()
    }

    fun parse(uri: String): GroupInvite? {
        val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        if (parsed.scheme != "mesh" || parsed.authority != "group") return null
        val groupId = parsed.pathSegments.firstOrNull() ?: return null
        val inviterPubKey = parsed.getQueryParameter("inviter") ?: return null
        val role = parsed.getQueryParameter("role")
            ?.let { runCatching { GroupRole.valueOf(it) }.getOrNull() } ?: return null
        val expMs = parsed.getQueryParameter("exp")?.toLongOrNull() ?: return null
        val sigB64 = parsed.getQueryParameter("sig") ?: return null
        return GroupInvite(
            groupId = groupId,
            inviterPubKey = inviterPubKey,
            role = role,
            expMs = expMs,
            sigB64 = sigB64
        )
    }

    fun verify(
        invite: GroupInvite,
        inviterPubKeyB64: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // The comparison is strict, so an invite is still accepted at exactly expMs.
        if (nowMs > invite.expMs) return false
        val msg = canonicalPayload(invite.groupId, invite.inviterPubKey, invite.role, invite.expMs)
        // This checks against the caller-supplied key, not invite.inviterPubKey, which only takes
        // part in the signed payload.
        return GroupStateCodec.verifyRaw(msg, invite.sigB64, inviterPubKeyB64)
    }

    const val JOIN_REQUEST_PREFIX = "mesh-group-join-request:"

    /**
     * Join-request body built from the signed invite fields:
     *
     *   `{groupId}:{sigB64}:{inviterPubKey}:{role}:{expMs}` (extended, 5 fields)
     *
     * [parseJoinRequest] also accepts the legacy `{groupId}:{sigB64}` form (2 fields),
     * which carries no inviter pub key, role or expiry.
     */
    fun buildJoinRequestBody(invite: GroupInvite): String =
        "${invite.groupId}:${invite.sigB64}:${invite.inviterPubKey}:${invite.role.name}:${invite.expMs}"

    data class JoinRequest(
        val groupId: String,
        val sigB64: String,
        // Extended-form only; null for the legacy 2-field body.
        val inviterPubKey: String? = null,
        val role: GroupRole? = null,
        val expMs: Long? = null
    ) {
        val isExtended: Boolean get() = inviterPubKey != null && role != null && expMs != null
    }

    /** Parses a join-request body in either the legacy or the extended form, or null. */
    fun parseJoinRequest(body: String): JoinRequest? {
        // Splitting on every ':' means no field may contain one. A colon in groupId or the inviter
        // key changes the field count.
        val fields = body.split(":")
        if (fields.size < 2 || fields[0].isEmpty()) return null
        return when (fields.size) {
            2 -> JoinRequest(groupId = fields[0], sigB64 = fields[1])
            5 -> {
                if (fields[2].isEmpty()) return null
                val role = runCatching { GroupRole.valueOf(fields[3]) }.getOrNull() ?: return null
                val expMs = fields[4].toLongOrNull() ?: return null
                JoinRequest(
                    groupId = fields[0],
                    sigB64 = fields[1],
                    inviterPubKey = fields[2],
                    role = role,
                    expMs = expMs
                )
            }
            else -> null
        }
    }

    /** Outcome of an inviter's attempt to process a group join request. */
    enum class JoinVerdict {
        /** Lacks the inviter pub key, role or expiry (legacy form). */
        UNVERIFIABLE,
        /** Signature invalid, or the claimed inviter is not a group admin. */
        FORGED,
        /** Signature valid and the inviter is an admin, but expMs has passed. */
        EXPIRED,
        /** Signature valid, inviter is an admin, and the invite has not expired. */
        VALID
    }

    /**
     * Stateless verification of an extended join request. Returns [JoinVerdict.FORGED]
     * when the signature does not verify or [isGroupAdmin] rejects the claimed inviter.
     */
    fun verifyJoinRequest(
        req: JoinRequest,
        nowMs: Long = System.currentTimeMillis(),
        isGroupAdmin: (String) -> Boolean
    ): JoinVerdict {
        // Expiry is tested last so that EXPIRED is reported only for genuine, admin-issued
        // invites.
        val invInvKey = req.inviterPubKey ?: return JoinVerdict.UNVERIFIABLE
        val role = req.role ?: return JoinVerdict.UNVERIFIABLE
        val expMs = req.expMs ?: return JoinVerdict.UNVERIFIABLE

        val msg = canonicalPayload(req.groupId, invInvKey, role, expMs)
        // The key comes from the request itself, so this proves only self-consistency. The admin
        // check below is what ties it to the group.
        if (!GroupStateCodec.verifyRaw(msg, req.sigB64, invInvKey)) return JoinVerdict.FORGED

        // The key that signed must currently be a group admin.
        if (!isGroupAdmin(invInvKey)) return JoinVerdict.FORGED

        // Genuine but expired.
        if (nowMs > expMs) return JoinVerdict.EXPIRED

        return JoinVerdict.VALID
    }

    /**
     * build, verify and verifyJoinRequest must share this exact layout. Changing the separator or
     * field order, or renaming a GroupRole constant, breaks every invite already issued.
     */
    private fun canonicalPayload(groupId: String, inviterPubKey: String, role: GroupRole, expMs: Long): ByteArray =
        "$groupId|$inviterPubKey|${role.name}|$expMs".toByteArray(Charsets.UTF_8)
}
