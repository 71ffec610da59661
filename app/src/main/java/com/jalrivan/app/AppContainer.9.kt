package com.jalrivan.app

import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.flow.first

// This file shows part of the AppContainer class: its relay opening and
// direct/encrypted message sending entry points, plus two small value holders.
// Members used here but declared in other parts of the class:
//   val keyStore: KeyStore
//   fun coreRelay(identity: Identity): RelayConnection
//   suspend fun sendEncryptedToPeerImpl(toPubKey: String, plaintext: String, relay: RelayConnection, messageId: String): Boolean
//   suspend fun sendDirectChatPayloadImpl(toPubKey: String, payloadJson: String, relay: RelayConnection, messageId: String): Boolean
//   suspend fun sendDirectMessageImpl(toPubKey: String, payload: ChatPayload, relay: RelayConnection, messageId: String): Boolean
open class AppContainer {

    data class PendingJoin(val groupId: String, val fromPubKey: String, val sigB64: String)
    data class InboundCallSignal(
        val fromPubKey: String,
        val signal: com.jalrivan.app.model.CallSignal,
        val tsSec: Long
    )

    /**
     * Open and await a connected [RelayConnection], connecting if necessary.
     */
    open suspend fun openRelay(): RelayConnection {
        /**
         * error() throws IllegalStateException when no identity is stored.
         */
        val identity = keyStore.loadIdentity()
            ?: error("openRelay called before onboarding: identity is null")
        val relay = coreRelay(identity)
        /**
         * connect() is called only when the relay is not already connected.
         */
        if (relay.state.value !is ConnectionState.Connected) relay.connect()
        /**
         * This waits without a timeout until the state reads Connected, so the call stays
         * suspended until then or until its coroutine is cancelled. It also covers a connect()
         * that returns before the connection is up.
         */
        relay.state.first { it is ConnectionState.Connected }
        return relay
    }

    /**
     * The open send entry points pass their arguments unchanged to the matching Impl method and
     * return its result.
     */
    open suspend fun sendDirectChatPayload(
        toPubKey: String,
        payloadJson: String,
        relay: RelayConnection,
        messageId: String
    ): Boolean = sendDirectChatPayloadImpl(toPubKey, payloadJson, relay, messageId)

    open suspend fun sendDirectMessage(
        toPubKey: String,
        payload: com.jalrivan.app.model.ChatPayload,
        relay: RelayConnection,
        messageId: String
    ): Boolean {
        return sendDirectMessageImpl(toPubKey, payload, relay, messageId)
    }

    open suspend fun sendEncryptedToPeer(
        toPubKey: String,
        plaintext: String,
        relay: RelayConnection,
        messageId: String
    ): Boolean = sendEncryptedToPeerImpl(toPubKey, plaintext, relay, messageId)

}
