// Stand-in for WebRTC (org.webrtc), not the real library: the receiving side of a transceiver; its track is created
// when the remote description announces one.
package org.webrtc;

public class RtpReceiver {
    volatile MediaStreamTrack track;

    RtpReceiver() {}

    public MediaStreamTrack track() { return track; }
}
