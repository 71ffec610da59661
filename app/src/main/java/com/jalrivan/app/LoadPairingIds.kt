/*
 * Reads group ids and channel ids from the message database on the IO dispatcher and returns them
 * as a pair, groups first.
 */
package com.jalrivan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPairingIds(container: AppContainer): Pair<List<String>, List<String>> =
    withContext(Dispatchers.IO) {
        val groupIds = container.messageDatabase.groupDao().listAll().map { it.groupId }
        // Channels flagged deleted are left out, while group ids are not filtered.
        val channelIds =
            container.messageDatabase
                .channelDao()
                .listAll()
                .filter { !it.deleted }
                .map { it.channelId }
        groupIds to channelIds
    }
