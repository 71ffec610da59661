/*
 * Adapts a list to LazyListScope's index-based items call by mapping each index back to its
 * element for the key, content type and row content.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

private inline fun <T> LazyListScope.itemsRowKeyAt(
    items: List<T>,
    noinline key: ((item: T) -> Any)? = null,
    noinline contentType: (item: T) -> Any? = { null },
    crossinline itemContent: @Composable LazyItemScope.(item: T) -> Unit
) {
    // Per-index lookups resolve to the item at that position
    val keySpec = if (key != null) { index: Int -> key(items[index]) } else null
    // Unlike key, this lambda is always passed, and it returns null for each item unless a
    // contentType is given.
    val contentTypeSpec = { index: Int -> contentType(items[index])
    }
    items(
        count = items.size,
        key = keySpec,
        contentType = contentTypeSpec,
        itemContent = { index -> itemContent(items[index]) }
    )
}
