/*
 * Holds a picked attachment's content URI, MIME type and display name.
 */
package com.jalrivan.app.media

import android.net.Uri

data class E2EAttachment(
    val uri: Uri,
    val mime: String,
    val name: String,
)
