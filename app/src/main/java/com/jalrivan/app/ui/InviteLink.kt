package com.jalrivan.app.ui

import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.model.Identity

/**
 * Builds a signed member invite that expires after seven days, or null if
 * building it fails.
 */
internal fun buildInviteLink(
    groupId: String,
    myPubKey: String,
    identity: Identity,
): String? {
    // A signing or encoding exception yields null rather than propagating.
    return runCatching {
        // 86_400_000 ms is one day, so expiry is now plus 604,800,000 ms.
        val expiryTs = System.currentTimeMillis() + 7 * 86_400_000L
        GroupInviteCodec.build(
            groupId = groupId,
            inviterPubKey = myPubKey,
            role = GroupRole.MEMBER,
            expMs = expiryTs,
            signer = { d -> identity.identityKey.sign(d) },
        )
    }.getOrNull()
}
