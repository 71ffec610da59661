// Stand-in for WebRTC (org.webrtc), not the real library: a sender/receiver pair for one m= line.
package org.webrtc;

import java.util.List;

/**
 * Pairs a sender, built from the given kind, track and stream ids, with a new empty receiver and
 * keeps the direction it was given.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }

        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final String kind;
    final RtpSender sender;
    final RtpReceiver receiver = new RtpReceiver();
    RtpTransceiverDirection direction;
    String mid;

    RtpTransceiver(String kind, MediaStreamTrack track, List<String> streamIds, RtpTransceiverDirection direction) {
        this.kind = kind;
        this.sender = new RtpSender(kind, track, streamIds);
        this.direction = direction;
    }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }
}
