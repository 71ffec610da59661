/*
 * Serializable request body that wraps one invite descriptor for publishing.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PublishInviteRequest(
    val descriptor: InviteDescriptorWire,
)
