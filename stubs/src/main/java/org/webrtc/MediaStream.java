// Stand-in for WebRTC (org.webrtc), not the real library: a remote stream, named by the msid of the remote description.
package org.webrtc;

public class MediaStream {
    public final String id;

    MediaStream(String id) { this.id = id; }
}
