/*
 * Immutable contact record whose optional profile fields default to null.
 */
package com.jalrivan.app.model

data class Contact(
    val displayName: String,
    val identityPubKey: String,
    val signalIdentityPub: String? = null,
    val profileName: String? = null,
    val profileSentAt: Long? = null
) {
    init {
        // Throws IllegalArgumentException for empty or whitespace-only keys.
        require(identityPubKey.isNotBlank()) { "identityPubKey must not be blank" }
    }
}
