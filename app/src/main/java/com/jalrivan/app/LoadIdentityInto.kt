/*
 * Loads the stored identity on the IO dispatcher and publishes it as the produced state value,
 * which may be null.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadIdentityInto(scope: ProduceStateScope<Identity?>, container: AppContainer) {
    scope.value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
}
