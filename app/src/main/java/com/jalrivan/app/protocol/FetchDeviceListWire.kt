package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/** `{ "pubkey": "..." }` — запрос списка устройств. */
@Serializable
data class FetchDeviceListWire(
  val pubkey: String,
)
