package com.jalrivan.app.ui

/**
 * Maps an index to the key of items[index]; an out-of-range index throws.
 */
private class LazyItemKey(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val key: (Any?) -> Any? = key

    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
