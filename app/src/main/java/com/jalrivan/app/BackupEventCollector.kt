/*
 * Collects backup manager events and acts only on a successful restore; every other event type is
 * ignored.
 */
package com.jalrivan.app

import com.jalrivan.app.backup.BackupManager
import kotlinx.coroutines.flow.FlowCollector

// Bumps the contacts-list version after a successful backup restore.
class BackupEventCollector(
    private val container: AppContainer,
) : FlowCollector<BackupManager.Event> {
    override suspend fun emit(value: BackupManager.Event) {
        if (value is BackupManager.Event.RestoreSucceeded) {
            // Each successful restore raises the counter by exactly one, so 4 becomes 5.
            container.contactsVersion.value = container.contactsVersion.value + 1
        }
    }
}
