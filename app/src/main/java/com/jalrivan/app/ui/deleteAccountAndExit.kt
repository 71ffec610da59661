package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.AppContainer

/** Deletes the local account, then returns to onboarding. */
suspend fun deleteAccountAndExit(container: AppContainer, navController: NavController) {
    container.deleteAccount()
    // Clears the whole back stack so Back cannot reach the deleted account's screens.
    navController.navigate(Screen.Onboarding.route) { popUpTo(0) { inclusive = true } }
}
