/*
 * Turns an inbound call offer into navigation to the incoming-call screen for its call id and
 * sender key. Offers older than thirty seconds are not shown; they clear
 * container.pendingIncomingOffer instead.
 */
package com.jalrivan.app

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class CallInviteCollector(
    private val container: AppContainer,
    private val context: Context,
    private val navController: NavHostController
) : FlowCollector<AppContainer.InboundCallSignal?> {
    override suspend fun emit(signal: AppContainer.InboundCallSignal?) {
        if (signal == null) return

        // tsSec is in seconds, so it is scaled to milliseconds: an offer stamped 31 s ago gives
        // ageMs 31000, which is past the limit and is dropped.
        val ageMs = System.currentTimeMillis() - signal.tsSec * 1000L
        if (ageMs > 30_000L) {
            container.pendingIncomingOffer.value = null
            return
        }

        // Peer's offer landed → allow showing over the lock screen.
        (context as? MainActivity)?.enableLockScreenShow()

        navController.navigate("call/incoming/${signal.signal.callId}/${signal.fromPubKey}") {
            launchSingleTop = true
        }
    }
}
