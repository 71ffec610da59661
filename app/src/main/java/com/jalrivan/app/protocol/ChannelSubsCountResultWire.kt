package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ с числом подписок на канал. */
@Serializable
data class ChannelSubsCountResultWire(
    @SerialName("channel_id") val channelId: String,
    val count: Int,
)
