/*
 * Callable object that stores the group role chosen for a contact in a shared snapshot map, keyed
 * by its identity public key.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.model.Contact

private class RoleChangeListener(
    private val roleMap: SnapshotStateMap<String, GroupRole>,
    private val contact: Contact,
) : (GroupRole) -> Unit {
    override fun invoke(role: GroupRole) {
        roleMap[contact.identityPubKey] = role
    }
}
