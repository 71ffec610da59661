/*
 * Promotes one member to ADMIN through the orchestrator, then refreshes the group's member, role
 * and open-join state on the IO dispatcher.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setRoleAndReload(
    orchestrator: GroupOrchestrator,
    groupId: String,
    entity: GroupMemberEntity,
    container: AppContainer,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    // The role is always ADMIN, whatever the entity's current role. Any exception is caught and
    // discarded, so the reload still runs, and no failure reaches the caller.
    runCatching { orchestrator.setRole(groupId, entity.pubKey, GroupRole.ADMIN) }
    withContext(Dispatchers.IO) {
        reloadMembers(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub)
    }
}
