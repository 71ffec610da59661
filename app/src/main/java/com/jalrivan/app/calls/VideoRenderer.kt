/*
 * Shows a WebRTC video track inside Compose by wrapping a SurfaceViewRenderer in an AndroidView. A
 * new renderer is made for each new track, using the app container's shared EGL context, with its
 * scaling, mirroring and an optional aspect-ratio callback set up. A disposable effect connects
 * the renderer to the track, then on disposal disconnects it before releasing it on the
 * container's renderer scope.
 */
package com.jalrivan.app.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.jalrivan.app.JalriVanApp
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Renders a WebRTC [VideoTrack] inside Compose. Uses SurfaceViewRenderer under
 * the hood. Releases on composition disposal.
 */
@Composable
fun VideoRenderer(
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
    fit: Boolean = false,
    onAspectRatioChanged: ((Float) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val container = remember(ctx) { (ctx.applicationContext as JalriVanApp).container }

    val renderer = remember(track) {
        SurfaceViewRenderer(ctx).also {
            if (overlay) it.setZOrderMediaOverlay(true)
            val obs = onAspectRatioChanged?.let { cb ->
                object : org.webrtc.RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {}
                    override fun onFrameResolutionChanged(w: Int, h: Int, rot: Int) {
                        // Zero sizes are skipped so the ratio never divides by zero.
                        if (w > 0 && h > 0) {
                            // Rotation swaps the sides: 1280x720 at rotation 0 gives 1.78, and at
                            // 90 gives 720/1280 = 0.5625.
                            val ar = if (rot % 180 == 0) w.toFloat() / h else h.toFloat() / w
                            cb(ar)
                        }
                    }
                }
            }
            it.init(container.eglBase.eglBaseContext, obs)
            // One scaling type is used for both the matching and the mismatched orientation.
            it.setScalingType(
                if (fit) org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FIT
                else org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                if (fit) org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FIT
                else org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            )
            it.setMirror(mirror)
        }
    }

    DisposableEffect(track, renderer) {
        track.addSink(renderer)
        onDispose {
            // Removing the sink first stops the track from sending frames to a renderer that is
            // being released.
            track.removeSink(renderer)
            // Release asynchronously on the renderer scope.
            container.rendererScope.launch {
                // runCatching drops any exception thrown by release.
                runCatching { renderer.release() }
            }
        }
    }

    // An AndroidView runs its factory only once, so keying on the renderer makes a new view when
    // the track's renderer changes.
    key(renderer) {
        AndroidView(
            factory = { renderer },
            modifier = modifier,
        )
    }
}
