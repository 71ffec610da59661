// Stand-in for WebRTC (org.webrtc), not the real library: a data channel (only used as a type; none is ever opened).
package org.webrtc;

public class DataChannel {
    DataChannel() {}
}
