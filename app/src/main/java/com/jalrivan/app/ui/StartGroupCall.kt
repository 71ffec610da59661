package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.CancellationException

/** Starts a group call and navigates to the in-call screen. */
internal class StartGroupCall(
    private val container: AppContainer,
    private val groupId: String,
    private val navController: NavController,
) {
    suspend operator fun invoke() {
        val ctrl = container.groupCallController()
        // A failed start leaves this screen as it was, so the call button can be tapped again.
        try {
            ctrl.start(groupId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // With no call id after start, navigation is skipped.
        val cid = ctrl.callId ?: return
        navController.navigate("group_call/in/$cid/$groupId")
    }
}
