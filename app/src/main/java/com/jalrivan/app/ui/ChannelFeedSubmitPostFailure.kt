/*
 * Suspend block that reports a failed post submission with a long Toast built from
 * toast_error_generic and the exception's message, using an empty string when the message is null.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.widget.Toast

import com.jalrivan.app.R

import kotlinx.coroutines.CoroutineScope

internal class ChannelFeedSubmitPostFailure(
    private val context: Context,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(
            context,
            context.getString(
                R.string.toast_error_generic, e.message ?: ""
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
