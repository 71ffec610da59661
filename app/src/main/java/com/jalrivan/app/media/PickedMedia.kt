/*
 * Holds a picked item's content Uri together with its MIME type and display name.
 */
package com.jalrivan.app.media

import android.net.Uri

data class PickedMedia(
    val uri: Uri,
    val mimeType: String,
    val displayName: String,
)
