package com.jalrivan.app.db

/** Latest incoming timestamp per peer. */
data class IncomingStamp(val peer: String, val receivedAt: Long)
