/*
 * Loads the identity straight from the key store on the IO dispatcher, then publishes it as this
 * producer's state value.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<Identity?>.IdentityProducer18(container: AppContainer) {
    value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
}
