/*
 * Returns null for any item, so all posts share one content type.
 */
package com.jalrivan.app.ui

object ChannelFeedItemsKeyDefault : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
