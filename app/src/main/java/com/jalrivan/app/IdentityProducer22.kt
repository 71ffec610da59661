/*
 * Loads the stored identity, possibly null, into a Compose produceState holder.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity?>.produceIdentity22(container: AppContainer) {
    // The key store read runs on the IO dispatcher, not on the caller's.
    value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
}
