/*
 * Republishes a lookup result's found flag and record as a LookupResultReceived event.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.LookupResult

internal suspend fun RelayConnection.emitLookupResultReceived(res: LookupResult) {
    _events.emit(RelayEvent.LookupResultReceived(res.found, res.record))
}
