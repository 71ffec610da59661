package com.jalrivan.app.ui

/**
 * Maps an index to the key of items[p1]; an out-of-range index throws.
 */
private class LazyItemKey(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val key: (Any?) -> Any? = key

    private val items: List<Any?> = items

    override fun invoke(p1: Int): Any? {
        return key.invoke(items.get(p1))
    }
}
