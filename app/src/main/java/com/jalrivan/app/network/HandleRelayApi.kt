package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelHandleRecordWire
import kotlinx.coroutines.flow.SharedFlow

/**
 * The relay surface needed for channel handles: the server's event bus plus the two
 * channel-handle commands (register, lookup by handle).
 */
interface HandleRelayApi {
    /**
     * Subscribe before sending a command, as DeviceListManager.fetch does, so a quick reply is not
     * missed.
     */
    val events: SharedFlow<RelayEvent>
    suspend fun sendRegisterChannelHandle(record: ChannelHandleRecordWire): Boolean
    suspend fun sendLookupChannelHandle(handle: String): Boolean
}
