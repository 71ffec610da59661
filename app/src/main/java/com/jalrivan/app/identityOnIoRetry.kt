/*
 * Reads the saved identity from the key store. produceIdentityRetry calls it on Dispatchers.IO.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.identityOnIoRetry(container: AppContainer): Identity? =
    container.keyStore.loadIdentity()
