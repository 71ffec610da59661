/*
 * Reads the stored identity from the container's key store and may return null.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity

internal suspend fun identityLoader21(container: AppContainer): Identity? =
    container.keyStore.loadIdentity()
