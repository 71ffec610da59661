package com.jalrivan.app.ui

/**
 * Whether older messages remain to be shown: true while the first count is
 * below the second.
 */
internal val hasOlderMessagesCheck: (loaded: Int, total: Int) -> Boolean = { loaded, total ->
    loaded < total
}
