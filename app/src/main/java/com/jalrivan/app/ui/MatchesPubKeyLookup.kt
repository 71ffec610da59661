package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayEvent

// A lookup result answers the request if it is for this key or reports that nothing was found.
internal suspend fun matchesPubKeyLookup(event: RelayEvent, pubKey: String): Boolean =
    event is RelayEvent.PubKeyLookupResultReceived &&
        (event.record?.pubkey == pubKey || !event.found)
