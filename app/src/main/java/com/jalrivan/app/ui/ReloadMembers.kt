/*
 * Passes a member-list reload for one group straight to reload, with the same container, group id
 * and the five state holders, adding no logic of its own.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity

suspend fun reloadMembers(
    container: AppContainer,
    groupId: String,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    // The arguments keep the same order as this function's parameters.
    reload(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub)
}
