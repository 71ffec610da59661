/*
 * Requests a group's state from the orchestrator's relay; the matcher accepts a snapshot, an error
 * or a deleted notice for that group.
 */
package com.jalrivan.app.groups

internal suspend fun sendGroupStateFetchFor(
    orchestrator: GroupOrchestrator,
    groupId: String,
) {
    orchestrator.relay.sendGroupStateFetch(groupId)
}

internal fun matchesSnapshotAck(event: GroupRelayEvent, groupId: String): Boolean {
    // Deleted also counts as a match, so a group reported as removed ends the match just as a
    // snapshot would.
    return (event is GroupRelayEvent.Snapshot && event.groupId == groupId) ||
        (event is GroupRelayEvent.Error && event.groupId == groupId) ||
        (event is GroupRelayEvent.Deleted && event.groupId == groupId)
}
