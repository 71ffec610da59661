// Stand-in for WebRTC (org.webrtc), not the real library: a video source fed by a capturer; no frames flow.
package org.webrtc;

public class VideoSource {
    final boolean isScreencast;
    volatile boolean capturing;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
    };

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void dispose() { capturing = false; }
}
