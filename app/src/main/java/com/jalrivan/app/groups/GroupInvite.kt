/*
 * Plain holder for invite fields that GroupInviteCodec parses and verifies.
 */
package com.jalrivan.app.groups

data class GroupInvite(
    val groupId: String,
    val inviterPubKey: String,
    val role: GroupRole,
    val expMs: Long,
    val sigB64: String
)
