@file:JvmName("MessageStatusKt")

package com.jalrivan.app.db

// Forward-only rank: a status may only advance.
val STATUS_RANK = mapOf(
    MessageStatus.SENDING to 0, MessageStatus.SENT to 1,
    MessageStatus.DELIVERED to 2, MessageStatus.READ to 3,
    MessageStatus.FAILED to 99,
)

/** Next stored status for an event, or the current one unchanged when the event must not apply.
 *  FAILED is terminal and applies only from sending/sent. */
fun nextStatus(cur: String?, next: String): String {
    // A missing status counts as sending, so any later state applies.
    val c = cur ?: MessageStatus.SENDING
    if (next == MessageStatus.FAILED) {
        return if (c == MessageStatus.SENDING || c == MessageStatus.SENT) MessageStatus.FAILED else c
    }
    if (c == MessageStatus.FAILED) return c                        // terminal: nothing recovers
    val cr = STATUS_RANK[c] ?: 0                                   // unknown ranks as sending
    // Only a strictly higher rank applies. Example: delivered (2) then sent (1) stays delivered.
    // An unknown next ranks 0 and never applies.
    return if ((STATUS_RANK[next] ?: 0) > cr) next else c
}

/** Read-modify-write one status transition against the DB. */
suspend fun applyMessageStatus(dao: MessageDao, id: String, next: String) {
    val cur = dao.findById(id)?.status
    val target = nextStatus(cur, next)
    // Skips the write when nothing changes.
    if (target == cur) return
    dao.setStatus(id, target)
}
