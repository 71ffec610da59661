/*
 * Launches the system photo picker for images and videos and passes each chosen item to a callback
 * with its mime type and display name. The mime type comes from the content resolver, then the
 * file extension, then a generic binary type; the name comes from the provider's display name
 * column, then the uri.
 */
package com.jalrivan.app.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

/**
 * Wraps `ActivityResultContracts.PickVisualMedia` so the call sites
 * don't have to know about Photo Picker plumbing. The returned
 * PickedMedia carries the uri along with its mime type and display name.
 */
@Composable
fun rememberMediaPicker(
    context: Context,
    onPicked: (PickedMedia) -> Unit,
): () -> Unit {
    // A null uri means the user dismissed the picker, so onPicked is not called.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: Uri? ->
            if (uri != null) {
                onPicked(
                    PickedMedia(
                        uri = uri,
                        mimeType = mimeOf(context, uri),
                        displayName = displayNameOf(context, uri),
                    ),
                )
            }
        },
    )
    return {
        launcher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
        )
    }
}

/**
 * For a last segment like "clip.mp4" the extension lookup gets "mp4"; with no dot it gets an empty
 * string.
 */
private fun mimeOf(context: Context, uri: Uri): String =
    context.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', "") ?: "")
        ?: "application/octet-stream"

private fun displayNameOf(context: Context, uri: Uri): String {
    val cursor = context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null, null, null,
    )
    // use closes the cursor even on the early return; a null cursor skips straight to the
    // fallback.
    cursor?.use { c ->
        if (c.moveToFirst()) {
            val name = c.getString(0)
            if (!name.isNullOrBlank()) return name
        }
    }
    return uri.lastPathSegment ?: "attachment"
}
