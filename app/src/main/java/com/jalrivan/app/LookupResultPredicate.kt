/*
 * Accepts a relay event only when it is a lookup result.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayEvent

internal class LookupResultPredicate {
    suspend operator fun invoke(event: RelayEvent): Boolean = event is RelayEvent.LookupResultReceived
}
