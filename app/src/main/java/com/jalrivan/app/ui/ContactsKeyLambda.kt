/*
 * Maps a lazy-list index to the key of the contact at that position.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.model.Contact

internal class ContactsKeyLambda(private val key: (Contact) -> Any, private val items: List<Contact>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
