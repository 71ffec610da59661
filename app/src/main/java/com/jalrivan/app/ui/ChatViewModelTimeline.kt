/*
 * Merges messages and call-log entries into one timeline ordered by sortSeconds. The sort is
 * stable, so on equal seconds messages stay before calls.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.db.MessageEntity

internal fun buildTimeline(messages: List<MessageEntity>, calls: List<CallLogEntity>): List<ChatTimelineItem> =
    messages.map<MessageEntity, ChatTimelineItem> { ChatTimelineItem.Message(it) }
            .plus(calls.map<CallLogEntity, ChatTimelineItem> { ChatTimelineItem.Call(it) })
            .sortedBy { it.sortSeconds }
