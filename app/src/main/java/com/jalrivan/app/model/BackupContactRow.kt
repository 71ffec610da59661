/*
 * Serializable row with two required string keys; signal_identity_pub is optional and decodes as
 * null when absent.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackupContactRow(
    @SerialName("display_name")
    val displayName: String,
    @SerialName("identity_pub_key")
    val identityPubKey: String,
    @SerialName("signal_identity_pub")
    val signalIdentityPub: String? = null
)
