/*
 * Transport seam that sends a serialized payload to a public key and reports success.
 */
package com.jalrivan.app.calls

interface CallSignalingApi {
    suspend fun sendPayload(toPubKey: String, payloadJson: String): Boolean
}
