/*
 * Reads the stored identity from the container's key store, possibly null.
 */
package com.jalrivan.app

import com.jalrivan.app.model.Identity

fun loadIdentity3(container: AppContainer): Identity? = container.keyStore.loadIdentity()
