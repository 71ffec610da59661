/*
 * Publishes a handle-lookup result to Compose state and marks the search finished; a snackbar
 * appears only when the record is null.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalrivan.app.R
import com.jalrivan.app.protocol.ChannelHandleRecordWire

internal suspend fun showChannelNotFound(
    record: ChannelHandleRecordWire?,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    searchResult: MutableState<ChannelHandleRecordWire?>,
    searchDone: MutableState<Boolean>
) {
    // Both states are set before showSnackbar suspends, so the UI sees the result at once.
    searchResult.value = record
    searchDone.value = true
    if (record == null) {
        snackbarHostState.showSnackbar(ctx.getString(R.string.toast_channel_not_found))
    }
}
