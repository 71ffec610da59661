package com.jalrivan.app.groups

/** Role assignment within a group. */
enum class GroupRole {
    /**
     * Reordering entries changes their ordinal values.
     */
    ADMIN,
    MEMBER,
    READ_ONLY
}
