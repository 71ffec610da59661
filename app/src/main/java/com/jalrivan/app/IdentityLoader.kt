/*
 * Returns the stored identity or null, ignoring the scope argument and not switching dispatcher.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity

import kotlinx.coroutines.CoroutineScope

class IdentityLoader(private val container: AppContainer) : suspend (CoroutineScope) -> Identity? {
    override suspend operator fun invoke(scope: CoroutineScope): Identity? {
        return container.keyStore.loadIdentity()
    }
}
