/*
 * Sets a Compose produceState value to the identity loaded from the key store.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity?>.produceIdentity23(container: AppContainer) {
    // Loading happens under Dispatchers.IO, and a null result is stored as is.
    value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
}
