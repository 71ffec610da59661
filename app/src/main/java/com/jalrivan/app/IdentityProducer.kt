/*
 * Loads the stored identity on the IO dispatcher and assigns it, possibly null, to the produced
 * Compose state each time the producer runs.
 */
package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope

import com.jalrivan.app.model.Identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdentityProducer(private val container: AppContainer) : suspend (ProduceStateScope<Identity?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<Identity?>) {
        scope.value = withContext(Dispatchers.IO) {
            container.keyStore.loadIdentity()
        }
    }
}
