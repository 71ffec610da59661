// Stand-in for WebRTC (org.webrtc), not the real library: a consumer of video frames (no frames exist here).
package org.webrtc;

public interface VideoSink {}
