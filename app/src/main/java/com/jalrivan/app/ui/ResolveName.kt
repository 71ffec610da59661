package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection

// Resolution order: cache, non-blank contact name, relay username lookup, short id.
internal suspend fun resolveName(
    pubKey: String,
    contacts: Map<String, String>,
    relay: RelayConnection,
): Pair<String, String> {
    ResolvedNameCache.get(pubKey)?.let { cached ->
        ResolvedNameCache.put(pubKey, cached)
        return pubKey to cached
    }
    contacts[pubKey]?.takeIf { it.isNotBlank() }?.let { name ->
        ResolvedNameCache.put(pubKey, name)
        return pubKey to name
    }

    // Relay usernames get an @ prefix; otherwise the short id is used. Either result is cached, so
    // later calls skip the relay.
    val resolved = lookupUsername(pubKey, relay)?.let { "@$it" }
        ?: shortId(pubKey)

    ResolvedNameCache.put(pubKey, resolved)
    return pubKey to resolved
}
