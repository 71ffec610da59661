/*
 * Turns a per-contact content type function into the index-based lookup that lazy lists expect.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.model.Contact

internal class ContactsContentTypeLambda(private val contentType: (Contact) -> Any?, private val items: List<Contact>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
