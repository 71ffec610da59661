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

    // Relay usernames get an @ prefix and are cached, so later calls skip the relay. Otherwise the
    // short id is used and not cached: a not-found reply names no key, so a concurrent lookup's
    // reply can end this one, and a later call asks the relay again.
    val resolved = lookupUsername(pubKey, relay)?.let { "@$it" }
        ?: return pubKey to shortId(pubKey)

    ResolvedNameCache.put(pubKey, resolved)
    return pubKey to resolved
}
