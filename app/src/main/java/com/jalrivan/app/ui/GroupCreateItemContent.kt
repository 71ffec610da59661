/*
 * Draws one contact row by index, reading its checked state and role from shared snapshot maps
 * keyed by identity public key, with callbacks that write back to those maps.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.model.Contact

/**
 * itemContent lambda для LazyColumn в GroupCreateScreen.
 */
internal class GroupCreateItemContent(
    private val items: List<Contact>,
    private val checkedMap: SnapshotStateMap<String, Boolean>,
    private val roleMap: SnapshotStateMap<String, GroupRole>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // Missing keys mean unchecked, and on the next line MEMBER, so the maps only need entries
        // for rows that were changed.
        val checked = checkedMap[contact.identityPubKey] ?: false
        val role    = roleMap[contact.identityPubKey] ?: GroupRole.MEMBER
        // Keyed on contact, the callbacks stay the same until the contact at this index changes.
        val toggleChecked = remember(contact) { { value: Boolean -> checkedMap[contact.identityPubKey] = value } }
        val setRole       = remember(contact) { { value: GroupRole -> roleMap[contact.identityPubKey] = value } }
        MemberRow(contact, checked, role, toggleChecked, setRole)
    }
}
