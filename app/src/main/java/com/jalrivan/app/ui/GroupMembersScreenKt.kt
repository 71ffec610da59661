/*
 * Builds click handlers for rows in a group member list. Each returned lambda launches a coroutine
 * in the caller's scope and asks the orchestrator to change one member. It then calls reload on
 * the IO dispatcher with the screen's Compose state holders. Orchestrator errors are swallowed, so
 * the reload runs either way.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Actions
internal fun kickAction(
    scope: CoroutineScope,
    orchestrator: GroupOrchestrator,
    groupId: String,
    entity: GroupMemberEntity,
    container: AppContainer,
    myRole: androidx.compose.runtime.MutableState<String?>,
    createdByPubKey: androidx.compose.runtime.MutableState<String?>,
    openJoin: androidx.compose.runtime.MutableState<Boolean>,
    members: androidx.compose.runtime.MutableState<List<GroupMemberEntity>>,
    contactsByPub: androidx.compose.runtime.MutableState<Map<String, String>>,
): () -> Unit = {
    scope.launch {
        // runCatching discards any exception from kick, so a failed kick still reaches the reload
        // below.
        runCatching { orchestrator.kick(groupId, entity.pubKey) }
        // The reload comes only after the kick attempt finishes, because both run in order inside
        // one coroutine.
        withContext(Dispatchers.IO) { reload(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub) }
    }
    Unit
}

/**
 * The role passed on is fixed to GroupRole.MEMBER, and callers cannot choose another role.
 */
internal fun setRoleAction(
    scope: CoroutineScope,
    orchestrator: GroupOrchestrator,
    groupId: String,
    entity: GroupMemberEntity,
    container: AppContainer,
    myRole: androidx.compose.runtime.MutableState<String?>,
    createdByPubKey: androidx.compose.runtime.MutableState<String?>,
    openJoin: androidx.compose.runtime.MutableState<Boolean>,
    members: androidx.compose.runtime.MutableState<List<GroupMemberEntity>>,
    contactsByPub: androidx.compose.runtime.MutableState<Map<String, String>>,
): () -> Unit = {
    scope.launch {
        runCatching { orchestrator.setRole(groupId, entity.pubKey, GroupRole.MEMBER) }
        // As in kickAction, this reload runs whether setRole succeeded or threw.
        withContext(Dispatchers.IO) { reload(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub) }
    }
    Unit
}
