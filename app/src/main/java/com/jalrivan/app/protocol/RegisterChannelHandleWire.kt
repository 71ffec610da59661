/*
 * Serializable wire message wrapping one ChannelHandleRecordWire under the field name record.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterChannelHandleWire(
    val record: ChannelHandleRecordWire,
)
