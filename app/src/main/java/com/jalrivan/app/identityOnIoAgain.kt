/*
 * Reads the saved identity from the key store. produceIdentityAgain calls it on Dispatchers.IO.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.identityOnIoAgain(container: AppContainer): Identity? =
    container.keyStore.loadIdentity()
