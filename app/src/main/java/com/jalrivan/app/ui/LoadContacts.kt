/*
 * Returns the key store's contact list, suspending until loading finishes.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Contact

private suspend fun loadContacts(container: AppContainer): List<Contact> {
    return container.keyStore.loadContacts()
}
