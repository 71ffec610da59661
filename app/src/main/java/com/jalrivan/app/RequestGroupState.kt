/*
 * Asks the relay for a group's state and discards the send call's result.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection

suspend fun requestGroupState(relay: RelayConnection, groupId: String) {
    relay.sendGroupStateFetch(groupId)
}
