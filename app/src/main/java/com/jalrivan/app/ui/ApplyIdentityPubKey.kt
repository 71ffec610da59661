/*
 * Copies the identity's encoded public key into Compose state.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.model.Identity

internal fun applyIdentityPubKey(identity: Identity?, myPubKey: MutableState<String>) {
    // A null identity or key gives an empty string.
    val pubKey = identity?.identityKey?.encodedPublicKey().orEmpty()
    myPubKey.value = pubKey
}
