/*
 * Serializable record whose session_id property name is also its encoded key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingBegin(val session_id: String)
