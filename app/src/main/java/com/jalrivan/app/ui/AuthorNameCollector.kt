/*
 * Fills a shared map from author keys to display names for each set of keys the flow emits.
 * Contact names are loaded once per emission on the IO dispatcher and tried first. Keys with no
 * contact name fall back to a network lookup capped at five seconds, and that result gets an "@"
 * prefix. Each name found is written both to ResolvedNameCache and to the state map.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.FlowCollector

class AuthorNameCollector(
    private val container: AppContainer,
    private val authorNames: MutableState<Map<String, String>>,
    private val relay: RelayConnection,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // An empty set returns before the contact list is loaded.
        if (value.isEmpty()) return
        val contacts = withContext(Dispatchers.IO) { loadContactNames(container) }
        for (authorPub in value) {
            // Keys already named are skipped, so repeated emissions do not query again.
            if (authorNames.value[authorPub] != null) continue
            // Поиск по текущим контактам.
            val fromContact = contacts[authorPub]
            if (!fromContact.isNullOrBlank()) {
                ResolvedNameCache.put(authorPub, fromContact)
                // Assigning a new map, rather than changing the old one, lets readers of the state
                // see the update.
                authorNames.value = authorNames.value + (authorPub to fromContact)
                continue
            }
            // Запрос по сети, но не дольше 5 секунд.
            val name = withTimeoutOrNull(5_000) { lookupUsername(relay, authorPub) }
            // A timeout returns null, so a null or blank name leaves the key unmapped and a later
            // emission tries it again.
            if (!name.isNullOrBlank()) {
                ResolvedNameCache.put(authorPub, "@$name")
                authorNames.value = authorNames.value + (authorPub to "@$name")
            }
        }
    }
}
