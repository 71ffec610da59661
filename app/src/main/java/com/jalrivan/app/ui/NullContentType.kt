/*
 * Item function that ignores its argument and always returns null.
 */
package com.jalrivan.app.ui

private object NullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
