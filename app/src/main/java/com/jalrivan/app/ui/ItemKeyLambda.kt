/*
 * Turns a per-item key function into an index lookup, and an index out of range throws.
 */
package com.jalrivan.app.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
