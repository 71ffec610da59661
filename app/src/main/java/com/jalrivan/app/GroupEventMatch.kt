/*
 * Matches only Snapshot and Error group events whose groupId equals the given id.
 */
package com.jalrivan.app

import com.jalrivan.app.groups.GroupRelayEvent

fun isGroupEventFor(event: GroupRelayEvent, groupId: String) =
    (event is GroupRelayEvent.Snapshot && event.groupId == groupId) ||
    (event is GroupRelayEvent.Error    && event.groupId == groupId)
