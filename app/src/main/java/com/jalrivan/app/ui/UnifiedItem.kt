package com.jalrivan.app.ui

/** One row in the unified conversation list. */
data class UnifiedItem(
    val id: String,
    val kind: ConvKind,
    val title: String,
    val avatarKey: String,
    /** Optional avatar reference. */
    val avatarRef: String?,
    val preview: String,
    val timestamp: Long,
    val unread: Int,
    /** Navigation route for this conversation. */
    val route: String,
    /** Marks a deleted conversation. */
    val deleted: Boolean = false,
)
