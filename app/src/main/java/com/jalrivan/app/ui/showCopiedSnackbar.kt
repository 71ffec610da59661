/*
 * Shows a snackbar confirming a copy, suspending the caller until it is dismissed.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.jalrivan.app.R

internal suspend fun showCopiedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.toast_copied))
}
