/*
 * Callable object that writes a contact's checked flag into a shared snapshot map, keyed by its
 * identity public key.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrivan.app.model.Contact

private class CheckedChangeListener(
    private val checkedMap: SnapshotStateMap<String, Boolean>,
    private val contact: Contact,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        checkedMap[contact.identityPubKey] = checked
    }
}
