/*
 * Turns an item content-type function into an index lookup through items[index].
 */
package com.jalrivan.app.ui

private class ItemContentTypeAdapter(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
