/*
 * Streams the DAO's conversation window between myPubKey and the contact into the collector, using
 * limit as the row limit and reversing each emitted list.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.db.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun ChatViewModel.emitConversationWindow(collector: FlowCollector<List<MessageEntity>>, limit: Int) {
        collector.emitAll(
            container.messageDao.getConversationWindow(
                myPubKey = myPubKey,
                theirPubKey = contact.identityPubKey,
                limit = limit,
            ).map { list -> list.reversed() },
        )
    }
