package com.jalrivan.app.network

import com.jalrivan.app.model.BackupBlobFrame

/** Emit BackupBlobReceived when a backup blob frame arrives. */
internal suspend fun RelayConnection.emitBackupBlobReceived(b: BackupBlobFrame) {
    // The blob stays base64-encoded; decoding is left to whoever collects this event.
    _events.emit(RelayEvent.BackupBlobReceived(b.tsMs, b.blobB64))
}
