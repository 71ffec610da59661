/*
 * Serializable record with one field, session_id, encoded under that same key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingCancel(val session_id: String)
