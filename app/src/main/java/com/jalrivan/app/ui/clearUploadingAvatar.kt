/*
 * Sets the shared uploading flag to false so observing composables recompose.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun clearUploadingAvatar(uploadingAvatar: MutableState<Boolean>) {
    uploadingAvatar.value = false
}
