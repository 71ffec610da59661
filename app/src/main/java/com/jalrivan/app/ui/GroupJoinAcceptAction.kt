/*
 * Accepts a pending join request by adding the sender as a MEMBER through the orchestrator, then
 * removes that request from the container's shared pending list and reloads the group's members on
 * the IO dispatcher.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 接受加群申请:把申请方加入群并从待办列表移除(失败忽略),之后无论成败都在 IO 上刷新成员。
internal suspend fun acceptJoinRequest(
    orchestrator: GroupOrchestrator,
    groupId: String,
    join: AppContainer.PendingJoin,
    container: AppContainer,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    // runCatching swallows any failure, and if addMember throws, the filter below is skipped and
    // the request stays pending.
    runCatching {
        orchestrator.addMember(groupId, join.fromPubKey, GroupRole.MEMBER)
        container.pendingJoinRequests.value =
            container.pendingJoinRequests.value
                .filterNot { pending -> pending.groupId == join.groupId && pending.fromPubKey == join.fromPubKey }
    }
    // Runs even when the accept failed.
    withContext(Dispatchers.IO) { reloadGroupMembers(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub) }
}
