/*
 * Receives inbound call signals and acts only on those that carry a group id. A fresh invite opens
 * the group incoming-call route built from call id, group id and sender key.
 */
package com.jalrivan.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

// Durable group call invite → navigate to the group IncomingCall screen. Invites older
// than 60s are dropped.
class GroupInviteCollector(
    private val container: AppContainer,
    private val navController: NavHostController,
) : FlowCollector<AppContainer.InboundCallSignal?> {
    override suspend fun emit(value: AppContainer.InboundCallSignal?) {
        if (value == null) return
        // Signals without a group id return here and leave pendingGroupCallInvite untouched.
        val gid = value.signal.groupId ?: return
        val callId = value.signal.callId
        // For example, an invite stamped 61 s ago gives ageMs 61000, so it is dropped. The logs
        // show only the first eight characters of the call id.
        val ageMs = System.currentTimeMillis() - value.tsSec * 1000L
        if (ageMs > 60_000L) {
            android.util.Log.w("MainActivity", "group invite STALE ageMs=$ageMs callId=${callId.take(8)} — dropping")
            container.pendingGroupCallInvite.value = null
            return
        }
        android.util.Log.w("MainActivity", "durable group invite → navigate callId=${callId.take(8)} ageMs=$ageMs")
        navController.navigate("group_call/incoming/$callId/$gid/${value.fromPubKey}") {
            launchSingleTop = true
        }
    }
}
