/*
 * Serializes a CallSignal inside a ChatPayload to a JSON string and hands it to a CallSignalingApi
 * for delivery to a public key. The secondary constructor binds that API to the app container's
 * direct chat sending over a given relay.
 */
package com.jalrivan.app.calls

import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.CallSignal
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.RelayConnection

import kotlinx.serialization.json.Json

class CallSignaling(private val api: CallSignalingApi) {
    private val json = Json {
        // Fields left at their defaults are omitted, so a payload that sets only callSignal
        // encodes just that field.
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    constructor(container: AppContainer, relay: RelayConnection) :
        this(
            object : CallSignalingApi {
                override suspend fun sendPayload(toPubKey: String, payloadJson: String): Boolean =
                    container.sendDirectChatPayload(toPubKey, payloadJson, relay)
            },
        )

    suspend fun send(toPubKey: String, signal: CallSignal): Boolean {
        val payload = ChatPayload(callSignal = signal)
        val payloadJson = json.encodeToString(ChatPayload.serializer(), payload)
        return api.sendPayload(toPubKey, payloadJson)
    }
}
