/*
 * Changes a group's open-join setting through the orchestrator, then refreshes the member state on
 * the IO dispatcher. If the change throws, openJoin is set back to the opposite of next. The busy
 * flag is cleared whatever the outcome, before the reload begins.
 */
package com.jalrivan.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setOpenJoinAndReload(
    orchestrator: GroupOrchestrator,
    groupId: String,
    next: Boolean,
    openJoin: MutableState<Boolean>,
    openJoinBusy: MutableState<Boolean>,
    container: AppContainer,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    // runCatching catches any throwable, so the busy flag and the reload below are reached even
    // when setOpenJoin fails.
    val result = runCatching { orchestrator.setOpenJoin(groupId, next) }
    result.onFailure { e ->
        Log.w("AppContainer", "setOpenJoin($next) failed: ${e.message}", e)
        openJoin.value = !next
    }
    result.onSuccess {
        // Only the first 8 characters of the group id are logged.
        Log.w("AppContainer", "setOpenJoin($next) OK for group=${groupId.take(8)}")
    }
    openJoinBusy.value = false
    // The reload runs even after a failure.
    withContext(Dispatchers.IO) {
        reloadMembers(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub)
    }
}
