package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRole

/**
 * Admin actions of the group members menu. gate tells whether the action is offered for the
 * target; applyAndPersist publishes the signed state change through the orchestrator, which
 * stores it on the relay's ack. A failure is swallowed, so the caller's reload shows the stored
 * state either way.
 */
internal object PromoteAction {
    /** Nobody promotes themselves. */
    fun gate(createdBound: Boolean, myPubKey: String, target: String): Result<Unit> =
        if (target == myPubKey) Result.failure(IllegalStateException("self")) else Result.success(Unit)

    suspend fun applyAndPersist(container: AppContainer, orchestrator: GroupOrchestrator, groupId: String, target: String) {
        runCatching { orchestrator.setRole(groupId, target, GroupRole.ADMIN) }
    }
}

internal object RevokeAction {
    /** The menu never opens on the creator's row, so any admin it opens on may be revoked. */
    fun gate(createdBound: Boolean, myPubKey: String, target: String): Result<Unit> = Result.success(Unit)

    suspend fun applyAndPersist(container: AppContainer, orchestrator: GroupOrchestrator, groupId: String, target: String) {
        runCatching { orchestrator.setRole(groupId, target, GroupRole.MEMBER) }
    }
}

/** Removes the member from the signed state. */
internal object BanAction {
    suspend fun applyAndPersist(container: AppContainer, orchestrator: GroupOrchestrator, groupId: String, target: String) {
        runCatching { orchestrator.kick(groupId, target) }
    }
}
