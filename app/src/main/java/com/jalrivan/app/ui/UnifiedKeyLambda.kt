/*
 * Maps a lazy-list index to the key of the unified item there.
 */
package com.jalrivan.app.ui

internal class UnifiedKeyLambda(private val key: (UnifiedItem) -> Any, private val items: List<UnifiedItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
