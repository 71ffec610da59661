/*
 * Gives every unified item a null content type, the same for all of them.
 */
package com.jalrivan.app.ui

internal object UnifiedNullContentType : (UnifiedItem) -> Nothing? {
    override fun invoke(item: UnifiedItem): Nothing? = null
}
