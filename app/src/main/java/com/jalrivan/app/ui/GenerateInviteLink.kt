/*
 * Builds a signed channel invite link that expires a day later and publishes it to Compose state
 * on the main thread.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelInviteCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateInviteLink(
    container: com.jalrivan.app.AppContainer,
    channelId: String,
    inviteLinkState: androidx.compose.runtime.MutableState<String?>,
) {
    // With no stored identity, returns early and leaves the link state untouched.
    val identity = container.keyStore.loadIdentity() ?: return
    // first() throws if no relay URL is stored.
    val relayUrl = container.keyStore.loadRelayUrls().first()
    // The invite stays valid for 24 hours.
    val expiresAt = System.currentTimeMillis() + 86_400_000L
    val link = ChannelInviteCodec.build(channelId, relayUrl, identity.identityKey.encodedPublicKey(), expiresAt) {
        identity.identityKey.sign(it)
    }
    withContext(Dispatchers.Main) {
        inviteLinkState.value = link
    }
}
