package com.jalrivan.app.calls

/** Lifecycle state of a group call. */
enum class GroupCallState {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    IDLE,
    JOINING,
    CONNECTED,
    ENDED,
}
