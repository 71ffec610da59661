package com.jalrivan.app.ui

// Default content type for channel items: always null.
object ChannelItemNullTypeB : Function1<Any?, Nothing?> {

    /**
     * The argument is ignored, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
