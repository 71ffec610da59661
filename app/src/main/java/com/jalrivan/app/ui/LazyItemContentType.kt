/*
 * Turns a per-item content-type function into an index lookup on the list; bad indexes throw.
 */
package com.jalrivan.app.ui

private class LazyItemContentType(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val contentType: (Any?) -> Any? = contentType

    private val items: List<Any?> = items

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
