/*
 * Routes each channel relay event to the container's channel notify handler, choosing the handler
 * method by the event's subtype.
 */
package com.jalrivan.app

import com.jalrivan.app.channels.ChannelRelayEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelRelayEventCollector(
    private val container: AppContainer,
) : FlowCollector<ChannelRelayEvent> {
    /**
     * Post notifications, post pages and comment pages are handled; every other channel event is dropped.
     */
    override suspend fun emit(event: ChannelRelayEvent) {
        // Handlers are called inside emit, so the upstream flow delivers the next event only after
        // the current handler call returns.
        when (event) {
            is ChannelRelayEvent.PostNotify -> {
                container.channelNotifyHandler.handleNotify(event)
            }
            is ChannelRelayEvent.PostsPage -> {
                container.channelNotifyHandler.handlePage(event)
            }
            is ChannelRelayEvent.CommentsPage -> {
                container.channelNotifyHandler.handleCommentsPage(event)
            }
            else -> Unit
        }
    }
}
