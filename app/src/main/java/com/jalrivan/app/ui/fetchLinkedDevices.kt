/*
 * Fetches the device list stored under the identity's encoded public key, using a new list manager
 * built over that identity's relay.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.DeviceEntryWire

/** Fetches the linked-device list; any failure yields an empty list. */
internal suspend fun fetchLinkedDevices(
    container: AppContainer,
    identity: Identity,
): List<DeviceEntryWire> =
    runCatching {
        // A fetch that returns null is also treated as having no devices.
        container
            .newDeviceListManager(container.coreRelay(identity))
            .fetch(identity.identityKey.encodedPublicKey())
            ?.devices ?: emptyList()
    }.getOrDefault(emptyList())
