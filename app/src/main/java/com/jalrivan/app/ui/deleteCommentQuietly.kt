/*
 * Deletes a channel comment by its id and discards any exception the orchestrator throws.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.db.ChannelCommentEntity

internal suspend fun deleteCommentQuietly(orchestrator: ChannelOrchestrator, entity: ChannelCommentEntity) {
    runCatching { orchestrator.deleteComment(entity.commentId) }
}
