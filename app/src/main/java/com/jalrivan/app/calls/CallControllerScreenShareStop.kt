/*
 * Screen-share teardown hook for CallController that only delegates to its stopScreenShare.
 */
package com.jalrivan.app.calls

internal suspend fun CallController.stopScreenShareOnStop() {
    stopScreenShare()
}
