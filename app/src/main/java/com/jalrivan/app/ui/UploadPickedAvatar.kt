/*
 * Uploads a picked media item as the avatar and keeps a shared uploading flag set while the work
 * runs. A non-image pick stops with a snackbar. Otherwise the bytes are read, sent through a new
 * uploader for the relay, and the returned reference is saved. UI state and snackbars are updated
 * on the main dispatcher.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedAvatar(
    picked: PickedMedia,
    context: Context,
    appContainer: AppContainer,
    relay: RelayConnection,
    uploadingAvatar: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    avatarRef: MutableState<String?>,
) {
    // Set before the try, so the finally clears it even after the early non-image return.
    uploadingAvatar.value = true
    try {
        // For example, "image/png" passes, while "video/mp4" gets the snackbar.
        if (!picked.mimeType.startsWith("image/")) {
            withContext(Dispatchers.Main) {
                showAvatarNotImageSnackbar(snackbarHostState, context)
            }
            return
        }
        // A null stream is turned into an exception, so the catch shows the upload-failed
        // snackbar.
        val bytes = context.contentResolver.openInputStream(picked.uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Failed to read")
        val ref = appContainer.newMediaUploader(relay)
            .upload(bytes, picked.mimeType, picked.displayName)
        withContext(Dispatchers.Main) {
            saveAvatarRef(ref, avatarRef)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showAvatarUploadFailedSnackbar(snackbarHostState, context, e)
        }
    } finally {
        // Always clear the uploading flag on the main thread, whatever the outcome.
        withContext(Dispatchers.Main) {
            clearUploadingAvatar(uploadingAvatar)
        }
    }
}
