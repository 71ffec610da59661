/*
 * Serializable result for a handle: a found flag and an optional record, null by default.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LookupChannelHandleResultWire(
    val handle: String,
    val found: Boolean,
    val record: ChannelHandleRecordWire? = null,
)
