/*
 * Reads the identity from the container's key store; it may be null.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity

suspend fun loadIdentity(container: AppContainer): Identity? {
    return container.keyStore.loadIdentity()
}
