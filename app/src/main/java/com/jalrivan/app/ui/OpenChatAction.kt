/*
 * Builds a click handler that navigates to the chat screen for the contact's identity public key.
 */
package com.jalrivan.app.ui

import androidx.navigation.NavController

import com.jalrivan.app.model.Contact

internal fun OpenChatAction(
    navController: NavController,
    contact: Contact
): () -> Unit = {
    navController.navigate(Screen.Chat.createRoute(contact.identityPubKey))
}
