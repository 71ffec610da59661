/*
 * Deletes a channel post by its id through the orchestrator.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.db.ChannelPostEntity

internal suspend fun deleteChannelPost(
    channelOrchestrator: ChannelOrchestrator,
    target: ChannelPostEntity
) {
    // Any failure is caught and dropped, so callers get no error.
    runCatching { channelOrchestrator.deletePost(target.postId) }
}
