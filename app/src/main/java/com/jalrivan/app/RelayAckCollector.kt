/*
 * Collects relay events and writes message status through the message DAO; any event other than a
 * send acknowledgement passes with no effect.
 */
package com.jalrivan.app

import com.jalrivan.app.db.applyMessageStatus
import com.jalrivan.app.network.RelayEvent

import kotlinx.coroutines.flow.FlowCollector

/** Stamps the envelope "sent" on SendAck. */
internal class RelayAckCollector(
    private val container: AppContainer,
) : FlowCollector<RelayEvent> {
    override suspend fun emit(event: RelayEvent) {
        if (event is RelayEvent.SendAck) applyMessageStatus(container.messageDao, event.envelopeId, "sent")
    }
}
