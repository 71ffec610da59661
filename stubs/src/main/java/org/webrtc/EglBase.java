// Stand-in for WebRTC (org.webrtc), not the real library: the EGL context holder; no EGL is created.
package org.webrtc;

public final class EglBase {
    public static final class Context {
        private Context() {}
    }

    private final Context context = new Context();

    private EglBase() {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
