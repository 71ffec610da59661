/*
 * Navigates to onboarding without pushing a second copy when it is already on top.
 */
package com.jalrivan.app

import androidx.navigation.NavHostController
import com.jalrivan.app.ui.Screen

fun navigateToOnboarding(navController: NavHostController) {
    navController.navigate(Screen.Onboarding.route) { launchSingleTop = true }
}
