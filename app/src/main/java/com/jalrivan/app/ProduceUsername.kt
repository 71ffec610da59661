/*
 * Reads the username from the key store on Dispatchers.IO and stores it as the produced Compose
 * state value.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<String?>.produceUsername(container: AppContainer) {
    value = withContext(Dispatchers.IO) {
        container.keyStore.loadUsername()
    }
}
