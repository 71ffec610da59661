/*
 * Turns an item key function into an index lookup through items[index].
 */
package com.jalrivan.app.ui

private class ItemKeyAdapter(
    val key: (Any) -> Any,
    val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
