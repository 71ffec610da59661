/*
 * Declares the relay contract: a shared stream of incoming relay events, plus suspend send methods
 * for channel state, posts, comments, subscriptions and deletion, each returning a Boolean result
 * from sending.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.SharedFlow

interface ChannelRelay {
    /**
     * Replies arrive through this stream, not as return values; the matchers in this package pick
     * them out by channel id.
     */
    fun events(): SharedFlow<ChannelRelayEvent>
    suspend fun sendStatePublish(channelId: String, snapshotJson: String, sigB64: String): Boolean
    suspend fun sendStateFetch(channelId: String): Boolean
    suspend fun sendPostPublish(channelId: String, postJson: String): Boolean
    suspend fun sendPostsFetch(channelId: String, sinceMs: Long, limit: Int): Boolean
    suspend fun sendCommentPublish(channelId: String, commentJson: String): Boolean
    suspend fun sendCommentsFetch(channelId: String, parentPostId: String, sinceMs: Long, limit: Int): Boolean
    suspend fun sendSubscribe(channelId: String): Boolean
    suspend fun sendSubscribeByHandle(handle: String): Boolean
    suspend fun sendUnsubscribe(channelId: String): Boolean
    suspend fun sendChannelDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean
}
