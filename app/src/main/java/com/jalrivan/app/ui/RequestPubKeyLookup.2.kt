package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RelayEvent>.requestPubKeyLookup(relay: RelayConnection, pubKey: String) {
    // Only sends the request; nothing is emitted to the collector.
    relay.sendLookupByPubKey(pubKey)
}
