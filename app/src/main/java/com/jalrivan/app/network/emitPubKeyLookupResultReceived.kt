/*
 * Emits a lookup result's found flag and record under the separate PubKeyLookupResultReceived
 * event type.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.LookupResult

internal suspend fun RelayConnection.emitPubKeyLookupResultReceived(res: LookupResult) {
    _events.emit(RelayEvent.PubKeyLookupResultReceived(res.found, res.record))
}
