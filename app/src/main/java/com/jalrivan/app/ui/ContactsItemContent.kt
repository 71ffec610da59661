/*
 * Renders the contact row at a lazy-list index and gives it open, edit and delete callbacks for
 * that contact.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ContactsItemContent(private val items: List<Contact>, private val navController: NavController, private val scope: CoroutineScope, private val container: AppContainer) {
    @Composable operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope, index: Int) {
        val c = items[index]
        // Callbacks are remembered per navigation controller and contact, so recomposition reuses
        // them until the contact at this index changes.
        val open = remember(navController, c) { OpenChatAction(navController, c) }
        val edit = remember(navController, c) { OpenContactProfileAction(navController, c) }
        // Contact removal runs off the main thread
        val del = remember(scope, container, c) { {
            // The launched job is dropped, so the callback returns before the removal and version
            // bump finish.
            scope.launch(Dispatchers.IO) {
                container.keyStore.removeContact(c.identityPubKey)
                // Contacts live in preferences; the bump makes the contact list re-read them.
                container.contactsVersion.value += 1
            }
            // Ends the lambda with Unit so it yields Unit instead of the Job that launch returns.
            Unit
        } }
        ContactRow(contact = c, onOpenDetails = open, onEdit = edit, onDelete = del)
    }
}
