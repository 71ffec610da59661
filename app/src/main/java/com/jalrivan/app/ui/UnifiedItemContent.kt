/*
 * Renders the unified row at a lazy-list index, with navigation to the item's route and, for some
 * items, a removal request.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

internal class UnifiedItemContent(private val items: List<UnifiedItem>, private val navController: NavController, private val pendingRemoveItem: MutableState<UnifiedItem?>) {
    @Composable operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val open = remember(navController, item) { { navController.navigate(item.route) } }
        // Only deleted groups and channels can be removed from the list
        val remove = if (item.deleted && item.kind != ConvKind.CHAT) {
            // Removal only stores the item in pendingRemoveItem; the actual delete is left to
            // whatever reads that state.
            remember(item) { { pendingRemoveItem.value = item } }
        } else {
            null
        }
        UnifiedRow(item = item, onOpen = open, onRemove = remove)
    }
}
