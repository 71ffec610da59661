/*
 * Publishes the stored identity, or null, into Compose produced state. The key-store read runs on
 * the IO dispatcher.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity?>.produceIdentityAgain(container: AppContainer) {
    value = withContext(Dispatchers.IO) {
        identityOnIoAgain(container)
    }
}
