// Stand-in for WebRTC (org.webrtc), not the real library: a screen capturer; no MediaProjection is obtained, so the
// callback is kept but never fired.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Flips a capturing flag under the object lock and reports each real start or stop to the observer
 * from initialize, while the capture size and framerate go unused.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    final Intent mediaProjectionPermissionResultData;
    final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver observer;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturing) return;
        capturing = true;
        if (observer != null) observer.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) return;
        capturing = false;
        if (observer != null) observer.onCapturerStopped();
    }

    @Override
    public void dispose() { stopCapture(); }
}
