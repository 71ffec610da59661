package com.jalrivan.app

// Wipes every table of the message database.
suspend fun clearAllMessages(container: AppContainer) {
    // Runs on the caller's dispatcher. Room rejects clearAllTables on the main thread.
    container.messageDatabase.clearAllTables()
}
