/*
 * Renders one row of a group's member list, taking the member at the given index of the captured
 * items list. Each row shows an avatar and display name resolved from the member's public key,
 * adds a suffix when that key is the local user's, and shows a role label underneath. When the
 * local role state reads ADMIN, rows for other members also get promote or demote and kick
 * buttons. The click handlers for these buttons are built by shared helpers from the same scope,
 * orchestrator, group, container and state holders the class was created with.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrivan.app.R
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.ui.components.MeshAvatar
import kotlinx.coroutines.CoroutineScope

	/**
	 * Bundles everything a row needs, so a caller only supplies an item scope and an index; myRole
	 * is read through .value during composition, so a change to it recomposes the rows.
	 */
	private class GroupMemberItemContent(
		private val items: List<GroupMemberEntity>,
		private val myPubKey: String,
		private val scope: CoroutineScope,
		private val orchestrator: com.jalrivan.app.groups.GroupOrchestrator,
		private val groupId: String,
		private val container: com.jalrivan.app.AppContainer,
		private val identity: com.jalrivan.app.model.Identity,
		private val contactsByPub: MutableState<Map<String, String>>,
		private val resolvedNames: MutableState<Map<String, String>>,
		private val myRole: MutableState<String?>,
		private val createdByPubKey: MutableState<String?>,
		private val openJoin: MutableState<Boolean>,
		private val members: MutableState<List<GroupMemberEntity>>,
	) {
		@Composable
		operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
			// The index must be inside items, or the list lookup throws.
			val m = items[index]
			// Self is decided by exact string equality of keys; this adds the suffix and also
			// hides every admin button on the local user's own row.
			val isSelf = m.pubKey == myPubKey
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 16.dp, vertical = 10.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// The same resolved name feeds the avatar and the title text below, with the raw
				// key also given to the avatar.
				MeshAvatar(nameForPubKey(myPubKey, identity, contactsByPub, resolvedNames, m.pubKey), m.pubKey, size = 40.dp)
				Spacer(Modifier.width(12.dp))
				// weight(1f) gives the text column the leftover width, which pushes the buttons to
				// the end of the row.
				Column(modifier = Modifier.weight(1f)) {
					Text(
						text = nameForPubKey(myPubKey, identity, contactsByPub, resolvedNames, m.pubKey) +
							if (isSelf) stringResource(R.string.admin_you_suffix) else "",
						style = MaterialTheme.typography.bodyLarge,
					)
					// The raw role string is turned into a string resource through roleLabelRes.
					Text(
						text = stringResource(roleLabelRes(m.role)),
						style = MaterialTheme.typography.labelSmall,
					)
				}
				// Admin-only controls for non-self members.
				if (myRole.value == "ADMIN" && !isSelf) {
					// The role string decides the handler: non-admins get the promote launcher, admins
					// get the demote action.
					if (m.role != "ADMIN") {
						TextButton(
							onClick = remember(scope, orchestrator, groupId, m, container) {
								setRoleLauncher(
									scope,
									orchestrator,
									groupId,
									m,
									container,
									myRole,
									createdByPubKey,
									openJoin,
									members,
									contactsByPub,
								)
							},
						) {
							Text(stringResource(R.string.admin_promote))
						}
					} else {
						TextButton(
							onClick = remember(scope, orchestrator, groupId, m, container) {
								setRoleAction(
									scope,
									orchestrator,
									groupId,
									m,
									container,
									myRole,
									createdByPubKey,
									openJoin,
									members,
									contactsByPub,
								)
							},
						) {
							Text(stringResource(R.string.admin_demote))
						}
					}
					// The kick action appears for every other member, whatever their role.
					TextButton(
						onClick = remember(scope, orchestrator, groupId, m, container) {
							kickAction(
								scope,
								orchestrator,
								groupId,
								m,
								container,
								myRole,
								createdByPubKey,
								openJoin,
								members,
								contactsByPub,
							)
						},
					) {
						Text(stringResource(R.string.admin_kick))
					}
				}
			}
			// A divider follows every row, including the last.
			HorizontalDivider()
		}
	}
