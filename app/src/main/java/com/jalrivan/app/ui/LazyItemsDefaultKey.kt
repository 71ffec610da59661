/*
 * Key function that ignores its item and always returns null.
 */
package com.jalrivan.app.ui

private object LazyItemsDefaultKey : (Any?) -> Unit? {
    override fun invoke(item: Any?): Unit? {
        return null
    }
}
