package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing runs when this is called; it only returns a callback that captures the member and state.
 * Each call of that callback launches a separate coroutine, so repeated calls can overlap.
 */
fun setRoleLauncher(
    scope: CoroutineScope,
    orchestrator: GroupOrchestrator,
    groupId: String,
    entity: GroupMemberEntity,
    container: AppContainer,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
): () -> Unit = {
    scope.launch {
        // This runs inside the launched coroutine, so its lifetime follows the given scope.
        setRoleAndReload(
            orchestrator,
            groupId,
            entity,
            container,
            myRole,
            createdByPubKey,
            openJoin,
            members,
            contactsByPub,
        )
    }
}
