package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized form of a profile. */
@Serializable
data class ProfileWire(
    @SerialName("display_name") val displayName: String,
)
