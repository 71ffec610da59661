/*
 * Gives every contact a null content type, the same for all of them.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.model.Contact

internal object ContactsNullContentType : (Contact) -> Nothing? {
    override fun invoke(contact: Contact): Nothing? = null
}
