// Stand-in for WebRTC (org.webrtc), not the real library: creates key providers and frame cryptors.
package org.webrtc;

public class FrameCryptorFactory {
    public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(
            boolean sharedKey, byte[] ratchetSalt, int ratchetWindowSize, byte[] uncryptedMagicBytes,
            int failureTolerance, int keyRingSize, boolean discardFrameWhenCryptorNotReady,
            FrameCryptorKeyDerivationAlgorithm keyDerivationAlgorithm) {
        // Every argument but keyRingSize is ignored, so the salt, ratchet and failure settings
        // have no effect in this stub.
        return new FrameCryptorKeyProvider(keyRingSize);
    }

    public static FrameCryptor createFrameCryptorForRtpSender(PeerConnectionFactory factory, RtpSender rtpSender,
            String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
        return new FrameCryptor(participantId, algorithm, keyProvider);
    }

    public static FrameCryptor createFrameCryptorForRtpReceiver(PeerConnectionFactory factory, RtpReceiver rtpReceiver,
            String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
        return new FrameCryptor(participantId, algorithm, keyProvider);
    }
}
