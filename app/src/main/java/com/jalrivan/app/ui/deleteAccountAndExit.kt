package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the local account, then returns to onboarding. */
suspend fun deleteAccountAndExit(container: AppContainer, navController: NavController) {
    // Room rejects clearing its tables on the main thread, so the wipe runs on IO.
    withContext(Dispatchers.IO) { container.deleteAccount() }
    // Clears the whole back stack so Back cannot reach the deleted account's screens.
    navController.navigate(Screen.Onboarding.route) { popUpTo(0) { inclusive = true } }
}
