package com.jalrivan.app.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Minimal [FlowCollector] implementation that forwards each emitted list to
 * [collector] as a reversed view ([asReversed]).
 */
internal class ReversingFlowCollector<T>(
    private val collector: FlowCollector<List<T>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // asReversed wraps the emitted list without copying, so later changes to it still show
        // through.
        collector.emit(value.asReversed())
    }
}
