package com.jalrivan.app.calls

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * Releases a video capturer, its [SurfaceTextureHelper] and the [VideoSource],
 * in that order.
 *
 * Every step swallows its own failure, so an exception in one release does not
 * skip the others.
 */
internal fun disposeMediaResources(
    capturer: VideoCapturer?,
    helper: SurfaceTextureHelper?,
    source: VideoSource?,
) {
    // Null arguments are skipped, so a partly set up call can still be released with whatever
    // exists.
    runCatching { capturer?.stopCapture() }
    runCatching { capturer?.dispose() }
    runCatching { helper?.dispose() }
    runCatching { source?.dispose() }
}
