/*
 * Removes a group or channel through the matching store by id; chat items are left untouched.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

internal suspend fun deleteChatListItem(item: UnifiedItem, container: AppContainer) {
    when (item.kind) {
        ConvKind.GROUP -> container.groupStore.deleteGroupLocal(item.id)
        ConvKind.CHANNEL -> container.channelStore.deleteChannel(item.id)
        ConvKind.CHAT -> { }
    }
}
