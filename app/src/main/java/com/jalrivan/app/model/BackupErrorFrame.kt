/*
 * Serializable frame holding one reason string, encoded with kotlinx.serialization.
 */
package com.jalrivan.app.model

import kotlinx.serialization.Serializable

@Serializable
data class BackupErrorFrame(val reason: String)
