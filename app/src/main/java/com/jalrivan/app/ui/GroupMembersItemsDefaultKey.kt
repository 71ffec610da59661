package com.jalrivan.app.ui

// items 的默认 contentType:对任何条目都返回 null。
object GroupMembersItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
