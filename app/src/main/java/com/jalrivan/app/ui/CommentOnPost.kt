/*
 * Sends a post comment through the orchestrator, and any exception is silently discarded.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator

suspend fun commentOnPost(orchestrator: ChannelOrchestrator, channelId: String, postId: String, text: String) {
    runCatching { orchestrator.comment(channelId, postId, text) }
}
