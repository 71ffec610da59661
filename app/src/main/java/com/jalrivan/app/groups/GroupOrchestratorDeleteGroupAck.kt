/*
 * Sends a signed group-delete request through the orchestrator's relay; the matcher accepts a
 * delete ack or an error for that group.
 */
package com.jalrivan.app.groups

internal suspend fun sendGroupDeleteFor(
    orchestrator: GroupOrchestrator,
    groupId: String,
    now: Long,
    sigB64: String?,
) {
    // A null signature throws NullPointerException before anything is sent.
    orchestrator.relay.sendGroupDelete(groupId, now, sigB64!!)
}

internal fun matchesDeleteAck(event: GroupRelayEvent, groupId: String): Boolean {
    return (event is GroupRelayEvent.DeleteAck && event.groupId == groupId) ||
        (event is GroupRelayEvent.Error && event.groupId == groupId)
}
