/*
 * Reloads the stored identity and puts its public key into Compose state.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshMyPubKey(
    container: AppContainer,
    myPubKey: MutableState<String>
) {
    val identity = container.keyStore.loadIdentity()
    // Only the state write moves to the Main dispatcher.
    withContext(Dispatchers.Main) { applyIdentityPubKey(identity, myPubKey) }
}
