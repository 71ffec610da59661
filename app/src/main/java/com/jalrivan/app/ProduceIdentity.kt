/*
 * Loads the stored identity on Dispatchers.IO and publishes it as the produced Compose state
 * value.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity?>.produceIdentity(container: AppContainer) {
    value = withContext(Dispatchers.IO) {
        container.keyStore.loadIdentity()
    }
}
