// Stand-in for WebRTC (org.webrtc), not the real library: per-participant key rings for frame encryption; keys are
// stored, no frames are encrypted.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class FrameCryptorKeyProvider {
    private final int keyRingSize;
    private final Map<String, byte[][]> keys = new HashMap<>();

    FrameCryptorKeyProvider(int keyRingSize) { this.keyRingSize = keyRingSize; }

    public synchronized boolean setKey(String participantId, int index, byte[] key) {
        if (index < 0 || index >= keyRingSize) return false;
        keys.computeIfAbsent(participantId, p -> new byte[keyRingSize][])[index] = key.clone();
        return true;
    }

    public synchronized void dispose() { keys.clear(); }
}
