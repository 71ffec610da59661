package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

/** Looks up the locally stored username. */
internal suspend fun loadUsername(container: AppContainer): String? =
    container.keyStore.loadUsername()
