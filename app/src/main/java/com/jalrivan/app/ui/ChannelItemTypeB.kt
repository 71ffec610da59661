/*
 * Maps a list index to the content type computed for the entity at that index, which may be null.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.ChannelEntity

class ChannelItemTypeB(
    private val contentType: (ChannelEntity) -> Any?,
    private val items: List<ChannelEntity>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
