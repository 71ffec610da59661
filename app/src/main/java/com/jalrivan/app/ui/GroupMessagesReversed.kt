package com.jalrivan.app.ui

import kotlinx.coroutines.flow.FlowCollector

// Passes each emitted list downstream in reverse order.
internal class GroupMessagesReversed<T>(
    private val collector: FlowCollector<List<T>>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // asReversed returns a view backed by value, not a copy.
        collector.emit(value.asReversed())
    }
}
