// Stand-in for WebRTC (org.webrtc), not the real library: the frame key derivation algorithm.
package org.webrtc;

public enum FrameCryptorKeyDerivationAlgorithm { PBKDF2 }
