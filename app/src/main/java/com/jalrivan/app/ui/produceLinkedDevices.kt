/*
 * Fills a produceState holder with the identity's linked devices, which are fetched on the IO
 * dispatcher.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.DeviceEntryWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main-thread load of [fetchLinkedDevices]. */
internal suspend fun ProduceStateScope<List<DeviceEntryWire>>.produceLinkedDevices(
    container: AppContainer,
    identity: Identity,
) {
    // Failures also arrive as an empty list, so this state cannot tell an error apart from having
    // no linked devices.
    value = withContext(Dispatchers.IO) { fetchLinkedDevices(container, identity) }
}
