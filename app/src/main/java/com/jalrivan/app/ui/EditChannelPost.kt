/*
 * Submits new text for a channel post through the orchestrator.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.db.ChannelPostEntity

internal suspend fun editChannelPost(
    channelOrchestrator: ChannelOrchestrator,
    target: ChannelPostEntity,
    newText: String
) {
    // Failures are swallowed, so the caller cannot tell whether the edit succeeded.
    runCatching {
        // The target's stored attachment JSON is passed back as is.
        channelOrchestrator.editPost(
            target.postId,
            newText,
            target.attachmentJson
        )
    }
}
