/*
 * Forwards a relay error payload's reason and message as an ErrorReceived event.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ErrorPayload

internal suspend fun RelayConnection.emitErrorReceived(errorPayload: ErrorPayload) {
    _events.emit(RelayEvent.ErrorReceived(errorPayload.reason, errorPayload.message))
}
