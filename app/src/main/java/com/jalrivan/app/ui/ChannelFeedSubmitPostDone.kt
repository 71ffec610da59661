/*
 * Suspend block that sets the shared posting flag back to false; it ignores the scope it receives.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ChannelFeedSubmitPostDone(
    private val postingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        postingState.value = false
    }
}
