// Stand-in for WebRTC (org.webrtc), not the real library: the callbacks of createOffer/createAnswer/set*Description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
