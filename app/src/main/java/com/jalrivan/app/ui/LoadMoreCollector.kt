package com.jalrivan.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/** Grows the pagination window when scrolling near the top. */
private class LoadMoreCollector<T>(
    private val hasOlder: Boolean,
    private val windowSize: MutableStateFlow<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Within 10 of the top, with older items left, the window grows by 50 (for example, 50 to
        // 100).
        if (hasOlder && value <= 10) {
            windowSize.value = windowSize.value + 50
        }
    }
}
