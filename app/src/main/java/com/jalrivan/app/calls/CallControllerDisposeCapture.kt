/*
 * Releases camera and screen-capture resources. For each source, the capturer is stopped and
 * disposed first, then its texture helper, then its video source. Any null argument is skipped.
 */
package com.jalrivan.app.calls

import org.webrtc.CameraVideoCapturer
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

internal fun disposeCapture(
    capturerToStop: CameraVideoCapturer?,
    helperToDispose: SurfaceTextureHelper?,
    srcToDispose: VideoSource?,
    screenCapturerToStop: ScreenCapturerAndroid?,
    screenHelperToDispose: SurfaceTextureHelper?,
    screenSrcToDispose: VideoSource?,
) {
    // Each step has its own try, so a release that throws does not stop the remaining releases
    // from running.
    try { capturerToStop?.stopCapture() } catch (_: Throwable) {}
    try { capturerToStop?.dispose() } catch (_: Throwable) {}
    try { helperToDispose?.dispose() } catch (_: Throwable) {}
    try { srcToDispose?.dispose() } catch (_: Throwable) {}
    try { screenCapturerToStop?.stopCapture() } catch (_: Throwable) {}
    try { screenCapturerToStop?.dispose() } catch (_: Throwable) {}
    try { screenHelperToDispose?.dispose() } catch (_: Throwable) {}
    try { screenSrcToDispose?.dispose() } catch (_: Throwable) {}
}
