/*
 * Loads a group's membership into the given Compose state holders by running reloadGroupMembers on
 * the IO dispatcher instead of the caller's.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns whatever reloadGroupMembers returns, because withContext yields its block's last value.
 */
suspend fun loadGroupMembers(
    container: AppContainer,
    groupId: String,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) = withContext(Dispatchers.IO) {
    reloadGroupMembers(container, groupId, myRole, createdByPubKey, openJoin, members, contactsByPub)
}
