/*
 * Builds a click callback that launches acceptJoinRequest in the given scope with the captured
 * arguments each time it is invoked. Nothing runs until the lambda is called, and the Job from
 * launch is discarded, so the caller gets no handle to await the accept.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 点击回调:在给定 scope 中启动 acceptJoinRequest。
internal fun launchJoinAccept(
    scope: CoroutineScope,
    orchestrator: GroupOrchestrator,
    groupId: String,
    join: AppContainer.PendingJoin,
    container: AppContainer,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
): () -> Unit = {
    scope.launch {
        acceptJoinRequest(
            orchestrator, groupId, join, container,
            myRole, createdByPubKey, openJoin, members, contactsByPub,
        )
    }
}
