/*
 * Fills Compose produced state with a contact that is looked up on the IO dispatcher, then marks
 * loading as finished.
 */
package com.jalrivan.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Contact?>.produceContact(
    container: AppContainer,
    contactPubKey: String,
    contactLoaded: MutableState<Boolean>,
) {
    value = withContext(Dispatchers.IO) {
        findContact(container, contactPubKey)
    }
    // This is set only after the lookup returns, so a null contact can be told apart from one not
    // yet loaded.
    contactLoaded.value = true
}
