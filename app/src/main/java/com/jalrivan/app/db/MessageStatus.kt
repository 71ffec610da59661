package com.jalrivan.app.db

/**
 * Message delivery states, stored as text in MessageEntity.status.
 */
object MessageStatus {
    /**
     * These strings are persisted. Renaming one leaves old rows unranked, and nextStatus treats
     * them as sending.
     */
    const val SENDING = "sending"
    const val SENT = "sent"
    const val DELIVERED = "delivered"
    const val READ = "read"
    const val FAILED = "failed"
}
