/*
 * Shows a snackbar reporting a failed avatar upload, with the exception's message.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.jalrivan.app.R

internal suspend fun showAvatarUploadFailedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    e: Exception,
): SnackbarResult =
    snackbarHostState.showSnackbar(context.getString(R.string.toast_avatar_upload_failed, e.message ?: ""))
