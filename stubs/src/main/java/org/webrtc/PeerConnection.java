// Stand-in for WebRTC (org.webrtc), not the real library: a peer connection with no media
// transport. Offers and answers are SDP text built from its transceivers; it gathers one loopback
// host candidate and reports ICE CONNECTED, plus one remote track per sending remote m= line, once
// both descriptions are set. Callbacks run on the factory's signaling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * WebRTC's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states are missing, so a provisional
     * answer cannot be represented here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) { this.uri = uri; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(uri, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /**
     * This stub only ever calls onSignalingChange, onIceConnectionChange, onIceGatheringChange,
     * onIceCandidate, onAddTrack and onTrack. WebRTC also fires onRenegotiationNeeded,
     * onIceConnectionReceivingChange and onDataChannel when they apply.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One audio or video m= section of a description. */
    private static final class Section {
        String kind, mid, streamId, trackId;
        boolean sends = true, receives = true;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CLOSED_ERROR = "PeerConnection is closed";

    /**
     * The configuration is only stored: its iceServers and sdpSemantics are never read, unlike
     * WebRTC, which gathers and negotiates from them.
     */
    final RTCConfiguration config;
    private final Observer observer;
    private final Executor signalingThread;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Set<String> announcedMids = new HashSet<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private int sessionVersion;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean closed;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer, Executor signalingThread) {
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /**
     * Unlike WebRTC, adding a track never fires onRenegotiationNeeded here, so nothing prompts a
     * new offer.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // A transceiver the remote offer created, still without a track, takes the track.
        for (RtpTransceiver t : transceivers) {
            if (t.kind.equals(track.kind()) && t.sender.track() == null
                    && t.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
                t.sender.setTrack(track, false);
                t.sender.streamIds = streamIds;
                t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                return t.sender;
            }
        }
        RtpTransceiver t = new RtpTransceiver(track.kind(), track, streamIds, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        transceivers.add(t);
        return t.sender;
    }

    /**
     * Like addTrack, this never fires onRenegotiationNeeded, which WebRTC does after adding a
     * transceiver.
     */
    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(track.kind(), track, Collections.emptyList(), init.direction);
        transceivers.add(t);
        return t;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed) {
                    receiveIfAsked(constraints, "OfferToReceiveAudio", MediaStreamTrack.AUDIO_TRACK_KIND);
                    receiveIfAsked(constraints, "OfferToReceiveVideo", MediaStreamTrack.VIDEO_TRACK_KIND);
                    for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = freshMid();
                    sdp = describe(transceivers, null);
                }
            }
            if (sdp == null) sdpObserver.onCreateFailure(CLOSED_ERROR);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed && remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER) {
                    List<Section> offer = parse(remoteDescription.description);
                    List<RtpTransceiver> order = new ArrayList<>();
                    for (Section s : offer) order.add(byMid(s.mid));
                    sdp = describe(order, offer);
                }
            }
            if (sdp == null) sdpObserver.onCreateFailure(closed ? CLOSED_ERROR : "no remote offer to answer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> apply(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> apply(sdpObserver, sdp, false));
    }

    /**
     * The candidate itself is never parsed or stored, so any text is accepted once a remote
     * description is set. WebRTC parses it and returns false for a malformed candidate.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) return false;
        return true;
    }

    public IceConnectionState iceConnectionState() { return iceConnectionState; }

    public void close() {
        boolean wasConnected;
        synchronized (this) {
            if (closed) return;
            closed = true;
            wasConnected = iceConnectionState == IceConnectionState.CONNECTED;
            iceConnectionState = IceConnectionState.CLOSED;
        }
        signalingThread.execute(() -> {
            if (wasConnected) observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        close();
        synchronized (this) {
            for (RtpTransceiver t : transceivers) if (t.receiver.track != null) t.receiver.track.dispose();
            transceivers.clear();
        }
    }

    /**
     * No signaling-state check or SDP validation is made, so an answer is applied even with no
     * local offer. WebRTC fails such a call through onSetFailure.
     */
    private void apply(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        SignalingState state = null;
        IceCandidate host = null;
        synchronized (this) {
            if (!closed) {
                List<Section> sections = parse(sdp.description);
                if (local) {
                    localDescription = sdp;
                    if (!gathered && !sections.isEmpty()) host = gatherHostCandidate(sections.get(0).mid);
                } else {
                    remoteDescription = sdp;
                    for (Section s : sections) if (byMid(s.mid) == null) associate(s);
                }
                state = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            }
        }
        if (state == null) {
            sdpObserver.onSetFailure(CLOSED_ERROR);
            return;
        }
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(state);
        if (host != null) {
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // There is one candidate whatever iceServers hold, because no STUN or TURN server is
            // contacted. WebRTC can also gather server-reflexive and relay candidates from the
            // configuration.
            observer.onIceCandidate(host);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connectIfNegotiated();
    }

    /** With both descriptions set: announce new remote tracks, then report ICE CONNECTED once. */
    private void connectIfNegotiated() {
        List<Runnable> trackEvents = new ArrayList<>();
        boolean connect;
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null) return;
            for (Section s : parse(remoteDescription.description)) {
                RtpTransceiver t = byMid(s.mid);
                if (!s.sends || t == null || !announcedMids.add(s.mid)) continue;
                String id = s.trackId != null ? s.trackId : "remote-" + s.kind + "-" + s.mid;
                t.receiver.track = s.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? new AudioTrack(id) : new VideoTrack(id);
                MediaStream[] streams = s.streamId == null || s.streamId.equals("-") ? new MediaStream[0]
                        : new MediaStream[] {remoteStreams.computeIfAbsent(s.streamId, MediaStream::new)};
                trackEvents.add(() -> {
                    observer.onAddTrack(t.receiver, streams);
                    observer.onTrack(t);
                });
            }
            // No connectivity checks run and COMPLETED is never reported. WebRTC reaches CONNECTED
            // only after a check succeeds.
            connect = iceConnectionState == IceConnectionState.NEW;
            if (connect) iceConnectionState = IceConnectionState.CHECKING;
        }
        trackEvents.forEach(Runnable::run);
        if (!connect) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (closed) return;
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void receiveIfAsked(MediaConstraints constraints, String key, String kind) {
        if (constraints == null || !constraints.isTrue(key)) return;
        for (RtpTransceiver t : transceivers) if (t.kind.equals(kind) && t.direction.receives()) return;
        transceivers.add(new RtpTransceiver(kind, null, Collections.emptyList(), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    }

    /** Pairs a remote m= line with a local transceiver of its kind not yet negotiated, or a new receive-only one. */
    private void associate(Section s) {
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null && t.kind.equals(s.kind)) {
                t.mid = s.mid;
                return;
            }
        }
        RtpTransceiver t = new RtpTransceiver(s.kind, null, Collections.emptyList(), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        t.mid = s.mid;
        transceivers.add(t);
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private String freshMid() {
        int n = 0;
        while (byMid(String.valueOf(n)) != null) n++;
        return String.valueOf(n);
    }

    /** SDP for the transceivers in m= line order; an answer (offer != null) narrows each direction to the offer's. */
    private String describe(List<RtpTransceiver> order, List<Section> offer) {
        // Unlike WebRTC's SDP, this text has no a=fingerprint line, which WebRTC requires for
        // DTLS, and it lists one codec per m= line (Opus or VP8).
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + sessionVersion++
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (RtpTransceiver t : order) sdp.append(' ').append(t.mid);
        sdp.append("\r\n");
        for (int i = 0; i < order.size(); i++) {
            RtpTransceiver t = order.get(i);
            boolean send = t.direction.sends();
            boolean recv = t.direction.receives();
            if (offer != null) {
                send &= offer.get(i).receives;
                recv &= offer.get(i).sends;
            }
            boolean audio = t.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            sdp.append("m=").append(t.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=ice-pwd:").append(icePwd)
                    .append(offer == null ? "\r\na=setup:actpass" : "\r\na=setup:active")
                    .append("\r\na=mid:").append(t.mid)
                    .append(send ? (recv ? "\r\na=sendrecv" : "\r\na=sendonly") : (recv ? "\r\na=recvonly" : "\r\na=inactive"));
            MediaStreamTrack track = t.sender.track();
            if (send && track != null) {
                List<String> ids = t.sender.streamIds.isEmpty() ? List.of("-") : t.sender.streamIds;
                for (String id : ids) sdp.append("\r\na=msid:").append(id).append(' ').append(track.id());
            }
            sdp.append("\r\na=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section s = null;
        int index = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                s = new Section();
                s.kind = line.substring(2).split(" ")[0];
                s.mid = String.valueOf(index++);
                if (s.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) || s.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) sections.add(s);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6).trim();
            } else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).trim().split(" ");
                s.streamId = p[0];
                s.trackId = p.length > 1 ? p[1] : null;
            } else if (line.equals("a=sendonly")) {
                s.receives = false;
            } else if (line.equals("a=recvonly")) {
                s.sends = false;
            } else if (line.equals("a=inactive")) {
                s.sends = false;
                s.receives = false;
            }
        }
        return sections;
    }

    /** Describes a loopback host candidate (no socket: there is no media) for the first m= line. */
    private IceCandidate gatherHostCandidate(String mid) {
        gathered = true;
        return new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + (1024 + RANDOM.nextInt(64512))
                + " typ host generation 0 ufrag " + iceUfrag);
    }

    private static String token(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(RANDOM.nextInt(16)));
        return b.toString();
    }
}
