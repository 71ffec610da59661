/*
 * Sends new text for the comment's id through the orchestrator, and any exception is silently
 * discarded.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.db.ChannelCommentEntity

suspend fun saveCommentEdit(orchestrator: ChannelOrchestrator, entity: ChannelCommentEntity, newText: String) {
    runCatching { orchestrator.editComment(entity.commentId, newText) }
}
