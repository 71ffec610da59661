package com.jalrivan.app.ui

import com.jalrivan.app.db.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Custom [Flow] that reverses each list emitted by [upstream]. See
 * [ReversingFlowCollector] for the per-emit half of the behaviour.
 */
internal class MessagesReversingFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<List<MessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
        // Each collect subscribes to upstream anew, wrapping this collector so every emitted list
        // arrives reversed.
        upstream.collect(ReversingFlowCollector(collector))
    }
}
