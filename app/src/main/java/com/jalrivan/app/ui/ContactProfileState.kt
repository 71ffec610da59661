/*
 * Holds an immutable snapshot of a contact's profile, with every field defaulting to empty, null,
 * false or zero.
 */
package com.jalrivan.app.ui

/**
 * As a data class, changes go through copy() and equality compares all eight fields.
 */
data class ContactProfileState(
    val displayName: String = "",
    val username: String? = null,
    val contactPubKey: String = "",
    val safetyNumber: String = "",
    val verified: Boolean = false,
    val muted: Boolean = false,
    val lastChangedAt: Long = 0L,
    val firstSeenAt: Long = 0L,
)
