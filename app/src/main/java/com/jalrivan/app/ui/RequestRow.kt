/*
 * Value type bundling a sender's key, display text, preview, timestamp and count.
 */
package com.jalrivan.app.ui

data class RequestRow(
    val senderPub: String,
    val senderDisplay: String,
    val firstPreview: String,
    val latestTs: Long,
    val count: Int
)
