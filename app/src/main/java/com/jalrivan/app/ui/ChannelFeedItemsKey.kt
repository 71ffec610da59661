/*
 * Adapts an item-based key lambda to index form by applying it to the post at that index.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.ChannelPostEntity

class ChannelFeedItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<ChannelPostEntity>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
