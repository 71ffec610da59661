/*
 * Announces a pairing peer's arrival by emitting its session id as an event.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.PairingPeerJoined

internal suspend fun RelayConnection.emitPairingPeerJoinedReceived(pj: PairingPeerJoined) {
    _events.emit(RelayEvent.PairingPeerJoinedReceived(pj.session_id))
}
