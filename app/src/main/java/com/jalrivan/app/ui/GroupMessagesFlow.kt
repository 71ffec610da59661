/*
 * Wraps an upstream flow so every list it emits reaches the collector reversed, e.g. [a, b, c]
 * arrives as [c, b, a].
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.GroupMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class GroupMessagesFlow(
    private val upstream: Flow<List<GroupMessageEntity>>,
) : Flow<List<GroupMessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<GroupMessageEntity>>) {
        upstream.collect(GroupMessagesReversed(collector))
    }
}
