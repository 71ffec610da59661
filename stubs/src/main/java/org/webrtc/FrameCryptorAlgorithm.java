// Stand-in for WebRTC (org.webrtc), not the real library: the frame encryption algorithm.
package org.webrtc;

public enum FrameCryptorAlgorithm { AES_GCM }
