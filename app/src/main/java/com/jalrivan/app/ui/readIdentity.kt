package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Identity

/** Reads the active identity synchronously. */
private fun readIdentity(container: AppContainer): Identity? =
    container.keyStore.loadIdentity()
