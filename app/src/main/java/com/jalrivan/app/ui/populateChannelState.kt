/*
 * Copies channel and identity values into Compose state holders and falls back to defaults when
 * either is null.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.db.ChannelEntity
import com.jalrivan.app.model.Identity

internal fun populateChannelState(
    ch: ChannelEntity?,
    channelId: String,
    id: Identity?,
    channelName:     MutableState<String>,
    myRole:          MutableState<String>,
    commentsEnabled: MutableState<Boolean>,
    myPubKey:        MutableState<String>
) {
    // A missing channel shows only the first eight characters of its id as the name.
    channelName.value = ch?.name ?: channelId.take(8)
    myRole.value = ch?.myRole ?: "SUBSCRIBER"
    commentsEnabled.value = ch?.commentsEnabled ?: false
    // With no identity, the public key is left empty.
    myPubKey.value = id?.identityKey?.encodedPublicKey() ?: ""
}
