// Stand-in for WebRTC (org.webrtc), not the real library: an audio source; no microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
