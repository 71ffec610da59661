// Stand-in for WebRTC (org.webrtc), not the real library: the video decoder factory; no codec is loaded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) { this.sharedContext = sharedContext; }
}
