/*
 * Shows a snackbar saying the chosen avatar file is not an image.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.jalrivan.app.R

/**
 * Suspends until the snackbar is dismissed or its action is taken, then returns that outcome.
 */
internal suspend fun showAvatarNotImageSnackbar(snackbarHostState: SnackbarHostState, context: Context): SnackbarResult =
    snackbarHostState.showSnackbar(context.getString(R.string.toast_avatar_not_image))
