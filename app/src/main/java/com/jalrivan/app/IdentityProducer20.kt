/*
 * Runs identityLoader20 on the IO dispatcher and publishes its result, including null, as the
 * produced state.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<Identity?>.IdentityProducer20(container: AppContainer) {
    value = withContext(Dispatchers.IO) { identityLoader20(container) }
}
