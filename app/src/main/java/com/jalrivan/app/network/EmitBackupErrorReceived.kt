package com.jalrivan.app.network

import com.jalrivan.app.model.BackupErrorFrame

/** Emit BackupErrorReceived when a backup error frame arrives. */
internal suspend fun RelayConnection.emitBackupErrorReceived(e: BackupErrorFrame) {
    // Only the reason is forwarded, unchanged, for listeners to interpret.
    _events.emit(RelayEvent.BackupErrorReceived(e.reason))
}
