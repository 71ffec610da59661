/*
 * Closed set of results from handling a group invite: three variants carry the group id, while
 * Invalid carries a reason string.
 */
package com.jalrivan.app

/** Outcome of handling a group invite. */
sealed class GroupInviteOutcome {
    data class Joined(
        val groupId: String,
    ) : GroupInviteOutcome()

    data class RequestSent(
        val groupId: String,
    ) : GroupInviteOutcome()

    data class AlreadyMember(
        val groupId: String,
    ) : GroupInviteOutcome()

    data class Invalid(
        val reason: String,
    ) : GroupInviteOutcome()
}
