/*
 * Asks the relay connection to look up a record by public key.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection

internal suspend fun requestPubKeyLookup(relay: RelayConnection, pk: String) {
    relay.sendLookupByPubKey(pk)
}
