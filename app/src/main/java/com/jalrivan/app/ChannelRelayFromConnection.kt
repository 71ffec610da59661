/*
 * Adapts a RelayConnection to the ChannelRelay interface. Every send method passes its arguments
 * unchanged to the relay call with the matching purpose and returns that call's result. Incoming
 * events do not come from the relay: they come from a shared flow supplied at construction, so the
 * caller decides what feeds it.
 */
package com.jalrivan.app

import com.jalrivan.app.channels.ChannelRelay
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.network.RelayConnection

import kotlinx.coroutines.flow.SharedFlow

class ChannelRelayFromConnection(
    private val relay: RelayConnection,
    private  val eventsFlow: SharedFlow<ChannelRelayEvent>,
) : ChannelRelay {
    /**
     * Returns the same flow instance on every call, so all collectors observe one stream.
     */
    override fun events() = eventsFlow
    override suspend fun sendStatePublish(channelId: String, snapshotJson: String, sigB64: String)
        = relay.sendChannelStatePublish(channelId, snapshotJson, sigB64)
    override suspend fun sendStateFetch(channelId: String) = relay.sendChannelStateFetch(channelId)
    override suspend fun sendPostPublish(channelId: String, postJson: String) = relay.sendChannelPostPublish(channelId, postJson)
    /**
     * Passes sinceMs and limit through without checking them.
     */
    override suspend fun sendPostsFetch(channelId: String, sinceMs: Long, limit: Int)
        = relay.sendChannelPostsFetch(channelId, sinceMs, limit)
    override suspend fun sendCommentPublish(channelId: String, commentJson: String)
        = relay.sendChannelCommentPublish(channelId, commentJson)
    override suspend fun sendCommentsFetch(channelId: String, parentPostId: String, sinceMs: Long, limit: Int)
        = relay.sendChannelCommentsFetch(channelId, parentPostId, sinceMs, limit)
    override suspend fun sendSubscribe(channelId: String) = relay.sendChannelSubscribe(channelId)
    /**
     * Subscribes by handle through the relay's handle-based call, since no channel id is known at
     * this point.
     */
    override suspend fun sendSubscribeByHandle(handle: String) = relay.sendSubscribeByHandle(handle)
    override suspend fun sendUnsubscribe(channelId: String) = relay.sendChannelUnsubscribe(channelId)
    /**
     * The deletion time and signature arrive already prepared, so no signing happens here.
     */
    override suspend fun sendChannelDelete(id: String, deletedAtMs: Long, sigB64: String)
        = relay.sendChannelDelete(id, deletedAtMs, sigB64)
}
