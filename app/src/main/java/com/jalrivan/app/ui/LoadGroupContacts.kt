/*
 * Fetches the saved contact list straight from the container's key store.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Contact

internal suspend fun loadGroupContacts(container: AppContainer): List<Contact> =
    container.keyStore.loadContacts()
