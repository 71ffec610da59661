/*
 * Adapts an item-based contentType lambda to index form by passing it the post at that index.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.ChannelPostEntity

class ChannelFeedItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<ChannelPostEntity>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
