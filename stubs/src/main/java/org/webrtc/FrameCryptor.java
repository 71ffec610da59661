// Stand-in for WebRTC (org.webrtc), not the real library: a frame cryptor bound to a sender or receiver; the enabled
// flag is stored, no frames are encrypted.
package org.webrtc;

public class FrameCryptor {
    final String participantId;
    final FrameCryptorAlgorithm algorithm;
    final FrameCryptorKeyProvider keyProvider;
    private volatile boolean enabled;

    FrameCryptor(String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
        this.participantId = participantId;
        this.algorithm = algorithm;
        this.keyProvider = keyProvider;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void dispose() { enabled = false; }
}
