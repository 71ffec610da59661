/*
 * Reads a channel's settings and admin list from the channel store, then copies them into the
 * screen's Compose states in one main-thread block.
 */
package com.jalrivan.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadChannelSettings(
    container: com.jalrivan.app.AppContainer,
    channelId: String,
    nameState: androidx.compose.runtime.MutableState<String>,
    descriptionState: androidx.compose.runtime.MutableState<String>,
    commentsEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    adminsState: androidx.compose.runtime.MutableState<List<String>>,
    avatarRefState: androidx.compose.runtime.MutableState<String?>,
) {
    // Both reads run on the caller's dispatcher, before the switch to Main.
    val loadedChannel = container.channelStore.getChannel(channelId)
    val loadedAdmins = container.channelStore.listAdmins(channelId)
    withContext(Dispatchers.Main) {
        // A missing channel yields empty text, comments off and no avatar, while admins still come
        // from the separate list.
        nameState.value = loadedChannel?.name ?: ""
        descriptionState.value = loadedChannel?.description ?: ""
        commentsEnabledState.value = loadedChannel?.commentsEnabled ?: false
        adminsState.value = loadedAdmins
        avatarRefState.value = loadedChannel?.avatarRef
    }
}
