/*
 * Publishes the stored identity as produced state, read on the IO dispatcher, then sets a
 * caller-owned flag.
 */
package com.jalrivan.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import com.jalrivan.app.model.Identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdentityWithLoadFlag(
    private val container: AppContainer,
    private val loaded: MutableState<Boolean>
) : suspend (ProduceStateScope<Identity?>) -> Unit {

    override suspend operator fun invoke(scope: ProduceStateScope<Identity?>) {
        scope.value = withContext(Dispatchers.IO) {
            container.keyStore.loadIdentity()
        }
        // Set after the assignment, so a true flag with null state means no identity is stored.
        loaded.value = true
    }
}
