package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

/** Counts the stored pre-keys. */
internal fun countPreKeys(container: AppContainer): Int =
    container.signalStores.preKeys.count()
