// Stand-in for WebRTC (org.webrtc), not the real library: the sending side of a transceiver.
package org.webrtc;

import java.util.List;

public class RtpSender {
    final String kind;
    List<String> streamIds;
    private volatile MediaStreamTrack track;

    RtpSender(String kind, MediaStreamTrack track, List<String> streamIds) {
        this.kind = kind;
        this.track = track;
        this.streamIds = streamIds;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && !track.kind().equals(kind)) return false;
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }
}
