/*
 * Callback that writes the captured channel into the shared MutableState; each call overwrites any
 * earlier pending channel.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.db.ChannelEntity

private class SetPendingRemoveChannel(
    private val ch: ChannelEntity,
    private val pendingRemoveChannel: MutableState<ChannelEntity?>
) : () -> Unit {
    override fun invoke(): Unit {
        pendingRemoveChannel.value = ch
    }
}
