/*
 * WebRTC camera event handler that only logs failures: errors, disconnects and freezes go to
 * logcat under the CallVideo tag, while opening, first-frame and close events are ignored.
 */
package com.jalrivan.app.calls

import android.util.Log

import org.webrtc.CameraVideoCapturer

class LocalVideoCameraEvents : CameraVideoCapturer.CameraEventsHandler {
    override fun onCameraError(err: String) {
        Log.e("CallVideo", "onCameraError: $err")
    }
    override fun onCameraDisconnected() {
        Log.e("CallVideo", "onCameraDisconnected")
    }
    override fun onCameraFreezed(msg: String) {
        Log.e("CallVideo", "onCameraFreezed: $msg")
    }
    override fun onCameraOpening(name: String) = Unit
    override fun onFirstFrameAvailable() = Unit
    override fun onCameraClosed() = Unit
}
