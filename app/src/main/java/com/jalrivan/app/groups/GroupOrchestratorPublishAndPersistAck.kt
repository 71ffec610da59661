/*
 * Forwards a signed canonical group state to the orchestrator's relay; the matcher accepts a
 * publish ack or an error with the same group id.
 */
package com.jalrivan.app.groups

internal suspend fun sendGroupStatePublishFor(
    orchestrator: GroupOrchestrator,
    gid: String,
    canonical: String,
    sig: String,
) {
    orchestrator.relay.sendGroupStatePublish(gid, canonical, sig)
}

internal fun matchesPublishAck(event: GroupRelayEvent, gid: String): Boolean {
    return (event is GroupRelayEvent.PublishAck && event.groupId == gid) ||
        (event is GroupRelayEvent.Error && event.groupId == gid)
}
