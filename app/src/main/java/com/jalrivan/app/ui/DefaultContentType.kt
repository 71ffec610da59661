/*
 * Content-type lambda that returns null for every item, whatever its value.
 */
package com.jalrivan.app.ui

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
