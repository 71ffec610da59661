// Stand-in for WebRTC (org.webrtc), not the real library: two fake cameras ("0" back, "1" front) whose capturers
// report start/stop to their source and events handler but produce no frames.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

    public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!BACK.equals(deviceName) && !FRONT.equals(deviceName)) return null;
        return new Capturer(deviceName, eventsHandler);
    }

    private static final class Capturer implements CameraVideoCapturer {
        private final CameraEventsHandler events;
        private String device;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String device, CameraEventsHandler events) {
            this.device = device;
            this.events = events;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            // Width, height and frame rate are ignored and success is reported at once, with no
            // camera opened or frames sent, unlike WebRTC.
            if (capturing) return;
            capturing = true;
            if (events != null) events.onCameraOpening(device);
            if (observer != null) observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            if (observer != null) observer.onCapturerStopped();
            if (events != null) events.onCameraClosed();
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            boolean front;
            synchronized (this) {
                device = FRONT.equals(device) ? BACK : FRONT;
                front = FRONT.equals(device);
            }
            // The handler is called on the caller's thread here, whereas WebRTC posts the switch
            // to its camera thread.
            if (handler != null) handler.onCameraSwitchDone(front);
        }

        @Override
        public void dispose() { stopCapture(); }
    }
}
