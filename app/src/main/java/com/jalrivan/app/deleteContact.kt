/*
 * Deletes a contact by handing its key to the container's full-deletion routine.
 */
package com.jalrivan.app

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.deleteContact(container: AppContainer, contactPubKey: String) {
    container.deleteContactCompletely(contactPubKey)
}
