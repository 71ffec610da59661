/*
 * Serializable lookup reply: a found flag plus an optional UserRecord, which defaults to null.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LookupResult(
    val found: Boolean,
    val record: UserRecord? = null
)
