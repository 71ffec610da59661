/*
 * Accepts a relay lookup result if its record carries the given key or the lookup found nothing.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayEvent

internal fun isMatchingLookupResult(event: RelayEvent, pk: String): Boolean =
    event is RelayEvent.PubKeyLookupResultReceived &&
            (event.record?.pubkey == pk || !event.found)
