package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteChannelAction(
    container: AppContainer,
    channelId: String,
    onBack: () -> Unit,
    removingChannel: MutableState<Boolean>,
    showChannelRemoveDialog: MutableState<Boolean>,
) {
    // A failed delete is ignored; the flags still reset and the screen still goes back.
    runCatching { container.channelStore.deleteChannel(channelId) }
    withContext(Dispatchers.Main) {
        removingChannel.value = false
        showChannelRemoveDialog.value = false
        onBack()
    }
}
