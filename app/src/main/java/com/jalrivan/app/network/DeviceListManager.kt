package com.jalrivan.app.network

import android.os.Build
import com.jalrivan.app.crypto.DeviceListCodec
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.protocol.DeviceEntryWire
import com.jalrivan.app.protocol.DeviceListRecordWire
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Multi-device device-list lifecycle over the relay.
 *
 *   - [fetch] one request/response over the shared [RelayConnection], returning the
 *     verified record.
 *   - [devicesFor] the recipient-side read: every device listed for a contact.
 *     Empty if no device list is published.
 *   - The publish helpers ([ensureSelfListed], [revoke]) are the writer side for the
 *     user's own list.
 */
class DeviceListManager(
    private val relay: RelayConnection,
    private val identityKey: IdentityKey,
    private val myPubB64: String,
    private val deviceId: String,
) {
    /**
     * Fetch + VERIFY a device list. The subscription is held open around the send so
     * the response is never missed. Null if the server has no valid list for [pubkey].
     */
    suspend fun fetch(pubkey: String): DeviceListRecordWire? =
        fetchReply(pubkey)?.result?.let { r ->
            r.record?.takeIf {
                // A reply for another pubkey, a not-found result or a failed signature yields null.
                r.found && it.pubkey == pubkey && DeviceListCodec.verify(it)
            }
        }

    /** One request/response at a time on the relay; null on timeout. */
    private suspend fun fetchReply(pubkey: String): RelayEvent.DeviceListReceived? =
        fetchLock.withLock {
            withTimeoutOrNull(10_000) {
                // Sending inside onSubscription attaches the collector before the request goes out, so
                // a fast reply cannot slip past.
                relay.events.onSubscription { relay.fetchDeviceList(pubkey) }
                    .first {
                        it is RelayEvent.DeviceListReceived &&
                            (it.result.record?.pubkey ?: pubkey) == pubkey
                    } as RelayEvent.DeviceListReceived
            }
        }

    // A single poll can miss a list that is not yet visible on the relay, so the
    // lookup is retried before it settles on empty.
    private companion object {
        const val DEVICES_FOR_ATTEMPTS = 15
        const val DEVICES_FOR_RETRY_MS = 2_000L
        val fetchLock = Mutex()
    }

    /** The currently-listed device ids for [pubkey]; empty = no list published. */
    suspend fun devicesFor(pubkey: String): List<String> {
        // Worst case is 14 pauses of 2 s (28 s) plus up to 10 s of fetch timeout per attempt.
        repeat(DEVICES_FOR_ATTEMPTS) { attempt ->
            val ids = fetch(pubkey)?.devices?.map { it.deviceId }.orEmpty()
            if (ids.isNotEmpty()) return ids
            if (attempt < DEVICES_FOR_ATTEMPTS - 1) delay(DEVICES_FOR_RETRY_MS)
        }
        return emptyList()
    }

    /** Append this device to the user's own list if absent. No-op when already present. */
    suspend fun ensureSelfListed(deviceName: String = Build.MODEL ?: "Android") {
        val r = fetchReply(myPubB64)?.result ?: return
        val current = r.record?.takeIf {
            r.found && it.pubkey == myPubB64 && DeviceListCodec.verify(it)
        }
        if (current == null && r.found) return
        val devices = current?.devices.orEmpty().toMutableList()
        if (devices.any { it.deviceId == deviceId }) return
        devices.add(DeviceEntryWire(deviceId, nowMs(), deviceName))
        // With no existing list this starts at version 1; otherwise it is one past the fetched
        // version.
        val next = (current?.version ?: 0L) + 1
        relay.publishDeviceList(DeviceListCodec.sign(identityKey, myPubB64, devices, next, nowMs()))
    }

    /** Revoke [toRevoke] from the user's list. No-op if it is not listed. */
    suspend fun revoke(toRevoke: String) {
        // A failed or timed-out fetch skips the revoke, and nothing is published.
        val current = fetch(myPubB64) ?: return
        val filtered = current.devices.filterNot { it.deviceId == toRevoke }
        if (filtered.size == current.devices.size) return
        relay.publishDeviceList(
            DeviceListCodec.sign(identityKey, myPubB64, filtered, current.version + 1, nowMs())
        )
    }

    private fun nowMs(): Long = System.currentTimeMillis()
}
