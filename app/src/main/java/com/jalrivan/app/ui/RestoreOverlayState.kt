/*
 * Lists the restore overlay's four states; only Failed carries data, its reason string.
 */
package com.jalrivan.app.ui

sealed class RestoreOverlayState {
    object Hidden : RestoreOverlayState()
    object Loading : RestoreOverlayState()
    object Done : RestoreOverlayState()
    data class Failed(val reason: String) : RestoreOverlayState()
}
