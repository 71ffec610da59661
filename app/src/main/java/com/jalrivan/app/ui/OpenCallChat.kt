package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.db.CallLogEntity

/**
 * Opens the chat with the peer of a tapped call-log row.
 */
private fun OpenCallChat(navController: NavController, entity: CallLogEntity) {
    // The chat route carries only the peer's public key, nothing else from the call.
    navController.navigate(Screen.Chat.createRoute(entity.peerPubKey))
}
