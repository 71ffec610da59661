/*
 * Builds a click handler that navigates to the contact profile screen, keyed by the contact's
 * identity public key.
 */
package com.jalrivan.app.ui

import androidx.navigation.NavController

import com.jalrivan.app.model.Contact

internal fun OpenContactProfileAction(
    navController: NavController,
    contact: Contact
): () -> Unit = {
    navController.navigate(
        Screen.ContactProfile.createRoute(contact.identityPubKey)
    )
}
