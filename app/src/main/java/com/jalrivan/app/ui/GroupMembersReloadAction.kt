/*
 * Forwards the container, group id and all five state holders unchanged and in the same order to
 * reload. It switches no dispatcher, so the caller picks the context, as acceptJoinRequest does
 * with IO.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity

// 重新加载群成员列表:把同一组状态原样转发给 reload。
internal suspend fun reloadGroupMembers(
    container: AppContainer,
    groupId: String,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    reload(
        container, groupId, myRole, createdByPubKey, openJoin,
        members, contactsByPub,
    )
}
