/*
 * Renders one pending join request as a row in a lazy list, showing the requester's display name
 * and an Approve button. The class bundles the request list, coroutine scope, orchestrator,
 * identity and shared Compose state holders that each row needs. A caller can then invoke it with
 * an item index from a LazyItemScope. Approving passes the request and those holders to
 * launchJoinAccept.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.model.Identity

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders belong to the caller and are only passed through here, so any update
 * made through them is seen by every composable reading the same holders.
 */
class GroupMemberItem(
    private val items: List<AppContainer.PendingJoin>,
    private val coroutineScope: CoroutineScope,
    private val orchestrator: GroupOrchestrator,
    private val groupId: String,
    private val container: AppContainer,
    private val myPubKey: String,
    private val identity: Identity,
    private val contactsByPub: MutableState<Map<String, String>>,
    private val resolvedNames: MutableState<Map<String, String>>,
    private val myRole: MutableState<String?>,
    private val createdByPubKey: MutableState<String?>,
    private val openJoin: MutableState<Boolean>,
    private val members: MutableState<List<GroupMemberEntity>>,
) {
    // Row for one pending join request, with a button to approve it.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie in 0 until items.size, or the list access throws.
        val req = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all width left over after the button, so the button stays
            // at the row's end.
            Text(
                text = nameForPubKey(
                    myPubKey,
                    identity,
                    contactsByPub,
                    resolvedNames,
                    req.fromPubKey,
                ),
                modifier = Modifier.weight(1f),
            )
            // remember keeps one lambda across recompositions and builds a new one only when one
            // of the five keys changes, for example when a different req lands at this index.
            val approve: () -> Unit = remember(
                coroutineScope,
                orchestrator,
                groupId,
                req,
                container,
            ) { launchJoinAccept(coroutineScope, orchestrator, groupId, req, container, myRole, createdByPubKey, openJoin, members, contactsByPub) }
            TextButton(
                onClick = approve,
                modifier = Modifier.testTag("approve_join_request_button"),
            ) { Text("Approve") }
        }
    }
}
