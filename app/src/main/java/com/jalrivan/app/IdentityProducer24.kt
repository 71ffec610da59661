/*
 * Publishes the key store's identity, or null, as Compose produced state.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity?>.produceIdentity24(container: AppContainer) {
    // The blocking key store lookup is moved to Dispatchers.IO before the value is assigned.
    value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
}
