/*
 * Connects the channel feature to the relay. Events come from a flow held on the container. Of the
 * send calls, only the posts fetch reaches a connection, and it looks that connection up in the
 * container on every call, so it always uses whichever relay is current at that moment.
 */
package com.jalrivan.app

import com.jalrivan.app.channels.ChannelRelay
import com.jalrivan.app.channels.ChannelRelayEvent

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Implements `ChannelRelay` over the current relay connection.
 *
 * Only posts fetch is forwarded; the other operations report false.
 */
internal class ChannelRelayImpl(
    private val container: AppContainer,
) : ChannelRelay {
    /**
     * Subscribers read the container's flow, not a connection's, so their stream stays the same
     * whichever relay is current.
     */
    override fun events(): SharedFlow<ChannelRelayEvent> =
        container.channelRelayEventsFlow.asSharedFlow()

    override suspend fun sendStatePublish(channelId: String, snapshotJson: String, sigB64: String): Boolean = false
    override suspend fun sendStateFetch(channelId: String): Boolean = false
    override suspend fun sendPostPublish(channelId: String, postJson: String): Boolean = false

    override suspend fun sendPostsFetch(
        channelId: String,
        sinceMs: Long,
        limit: Int,
    ): Boolean {
        // currentRelay is read once into a local, so it cannot turn null between the check and the
        // send; with no connection the fetch reports false.
        val conn = container.currentRelay ?: return false
        return conn.sendChannelPostsFetch(channelId, sinceMs, limit)
    }

    override suspend fun sendCommentPublish(channelId: String, commentJson: String): Boolean = false

    override suspend fun sendCommentsFetch(
        channelId: String,
        parentPostId: String,
        sinceMs: Long,
        limit: Int,
    ): Boolean = false

    override suspend fun sendSubscribe(channelId: String): Boolean = false
    override suspend fun sendSubscribeByHandle(handle: String): Boolean = false
    override suspend fun sendUnsubscribe(channelId: String): Boolean = false
    override suspend fun sendChannelDelete(
        id: String,
        deletedAtMs: Long,
        sigB64: String,
    ): Boolean = false
}
