package com.jalrivan.app.groups

import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.protocol.SenderKeyDistributionWire
import kotlinx.serialization.json.Json

/**
 * Wraps a [SenderKeyDistributionWire] in a `ChatPayload` and sends it
 * to each peer through the [sendToPeerDevices] lambda, which handles
 * the transmit for a single payload; this class fans out across
 * recipients and counts successes.
 *
 * A failed send to one peer doesn't stop the sends to the others.
 */
class SkdmDistributor(
    private val sendToPeerDevices: suspend (deviceId: String, payloadBytes: ByteArray) -> Boolean,
    private val json: Json = Json {
        /**
         * Fields left at their defaults are still written, and null fields are omitted.
         */
        encodeDefaults = true
        explicitNulls = false
    },
) {
    /**
     * @param skdm  the distribution wrapper to fan out
     * @param peers the recipients. Empty list is a no-op.
     * @return the number of peers for which the send reported success.
     */
    suspend fun distribute(
        skdm: SenderKeyDistributionWire,
        peers: List<String>,
    ): Int {
        val payload = ChatPayload(groupSkdm = skdm)
        // Encoded once before the loop, so every peer gets the same bytes.
        val payloadBytes = json.encodeToString(ChatPayload.serializer(), payload)
            .toByteArray(Charsets.UTF_8)
        var delivered = 0
        for (deviceId in peers) {
            // A false result only leaves the count unchanged. A device id listed twice is sent to
            // and counted twice.
            if (sendToPeerDevices(deviceId, payloadBytes)) delivered++
        }
        return delivered
    }
}
