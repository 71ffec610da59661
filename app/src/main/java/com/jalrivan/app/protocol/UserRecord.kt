/*
 * Serializable user record whose property names, snake_case ones included, serve unchanged as
 * keys, since no field has @SerialName.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class UserRecord(
    val username: String,
    val pubkey: String,
    val x25519_pub: String,
    val home_nodes: List<String> = emptyList(),
    val ts: Long,
    val pow_difficulty: Int,
    val pow_nonce: String,
    val sig: String,
)
