// Stand-in for WebRTC (org.webrtc), not the real library: a SurfaceView video sink; it keeps its settings, but no
// frames arrive, so it never draws and never fires RendererEvents.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingTypeMatchOrientation;
    private RendererCommon.ScalingType scalingTypeMismatchOrientation;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        scalingTypeMatchOrientation = matchOrientation;
        scalingTypeMismatchOrientation = mismatchOrientation;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void release() { rendererEvents = null; }
}
