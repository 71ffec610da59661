/*
 * Index-based adapter that applies the content type function to the unified item there.
 */
package com.jalrivan.app.ui

internal class UnifiedContentTypeLambda(private val contentType: (UnifiedItem) -> Any?, private val items: List<UnifiedItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
