/*
 * Runs the supplied suspend send action once and returns its result.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ChannelRelayEvent>.awaitPostsPageOrError(
    send: suspend () -> Unit,
) = send()
