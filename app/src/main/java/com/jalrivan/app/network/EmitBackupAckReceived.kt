package com.jalrivan.app.network

import com.jalrivan.app.model.BackupAckFrame

/** Emit BackupAckReceived when a backup ack frame arrives. */
internal suspend fun RelayConnection.emitBackupAckReceived(a: BackupAckFrame) {
    // Only the timestamp is forwarded; listeners match the ack to a backup by it.
    _events.emit(RelayEvent.BackupAckReceived(a.tsMs))
}
