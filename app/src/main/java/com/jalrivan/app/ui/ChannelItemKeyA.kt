/*
 * Maps a list index to the key that key computes for the entity at that index.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.ChannelEntity

class ChannelItemKeyA(
    private val key: (ChannelEntity) -> Any,
    private val items: List<ChannelEntity>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
