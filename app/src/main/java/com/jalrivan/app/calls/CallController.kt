/*
 * Runs one 1:1 WebRTC call at a time, moving a state flow through the call lifecycle and exposing
 * local and remote tracks and media flags for the UI. The public actions hand their work to the
 * controller's own scope and take the mutex before reading or changing call fields, while the
 * peer's messages arrive through onInboundSignal. Offers and answers are sent before the local
 * description is set, and remote candidates wait in a queue until the remote description is
 * applied. An ICE connection moves the state to CONNECTED. Teardown disposes the media objects,
 * restores audio, stops the foreground service, records a call-log entry and, after a short hold,
 * returns the state to IDLE.
 */
package com.jalrivan.app.calls

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.model.CallSignal
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * 1:1 audio/video call controller: one peer connection, signalled through [signaling] inside the
 * encrypted chat channel, relayed through the TURN server [credentials] hands out.
 *
 * State: IDLE → CALLING (outgoing) or RINGING (incoming offer) → CONNECTED (ICE connected) →
 * ENDED / MISSED_OUT → IDLE. Every state change and every field below is guarded by [mu].
 */
class CallController(
    private val context: Context,
    internal val signaling: CallSignaling,
    private val credentials: TurnCredentialsClient,
    private val scope: CoroutineScope,
    private val eglContext: EglBase.Context,
    private val logCallEvent: suspend (CallLogEntity) -> Unit,
) {
    /**
     * Kotlin's Mutex is not reentrant, so code that already holds it, such as cleanup and
     * sendMediaState, must never call anything that locks it again, or it will suspend forever.
     */
    internal val mu = Mutex()

    /**
     * Internal, so module-level helpers that take the controller, such as cleanupIfConnected and
     * cleanupAfterIceFailure, can read and change the state.
     */
    internal val _state = MutableStateFlow(CallState.IDLE)
    val state: StateFlow<CallState> = _state

    /**
     * Set by createPeer for every call, even an audio-only one, because the camera track is
     * created disabled rather than left out. It returns to null in cleanup.
     */
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack
    /**
     * Filled from onAddTrack, but only if the call that added the track is still the current one.
     */
    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack
    /**
     * Tracks whether local camera capture is running. It starts from the call's video flag and
     * later changes through switchVideo.
     */
    private val _videoEnabled = MutableStateFlow(false)
    val videoEnabled: StateFlow<Boolean> = _videoEnabled
    /**
     * Taken from the offer or answer's withVideo flag, then updated by each media_state message
     * from the peer.
     */
    private val _remoteVideoActive = MutableStateFlow(false)
    val remoteVideoActive: StateFlow<Boolean> = _remoteVideoActive
    /**
     * Becomes true only once screen capture has started and its track is on the video sender.
     */
    private val _screenSharing = MutableStateFlow(false)
    val screenSharing: StateFlow<Boolean> = _screenSharing
    /**
     * Mirrors the screenSharing flag of the peer's last media_state message.
     */
    private val _remoteScreenSharing = MutableStateFlow(false)
    val remoteScreenSharing: StateFlow<Boolean> = _remoteScreenSharing

    /**
     * Assigned in createPeer before any track is added, and cleared at the start of cleanup so
     * later callbacks find no connection.
     */
    internal var pc: PeerConnection? = null
    /**
     * Null means no call is active. Every delayed or asynchronous step compares its own call id
     * with this one, so work left over from an ended or replaced call does nothing.
     */
    internal var currentCallId: String? = null
    private var peerPubKey: String? = null
    private var outgoing = false
    private var withVideo = false
    /**
     * Recorded as the log entry's timestamp, whether or not the call is answered.
     */
    private var startedAtMs = 0L
    /**
     * Stays 0 until ICE connects. A non-zero value marks the call as answered and sets its
     * duration: connected at 10_000 and ended at 70_000 gives 60_000 ms.
     */
    private var connectedAtMs = 0L
    /** Set when this side declines an incoming call or the peer rejects an outgoing one. */
    private var declined = false

    /** The incoming offer, held from RINGING until accepted. Read without [mu] by [pendingOfferIsVideo]. */
    @Volatile private var pendingOffer: CallSignal? = null
    /** Remote candidates that arrived before the remote description was set. */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Decides whether an incoming candidate is applied at once or queued in pendingCandidates.
     */
    private var remoteDescriptionSet = false
    /**
     * Holds a single job, which is either the outgoing no-answer timer or the incoming ringing
     * timer.
     */
    private var ringTimeout: Job? = null
    /**
     * Reused across calls until its expiry time has passed.
     */
    private var cachedCredentials: TurnCredentials? = null

    /**
     * Kept so cleanup can dispose each of these objects, and so screen sharing can swap tracks on
     * videoSender.
     */
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoSender: RtpSender? = null
    private var cameraCapturer: CameraVideoCapturer? = null
    private var cameraHelper: SurfaceTextureHelper? = null
    private var cameraSource: VideoSource? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenHelper: SurfaceTextureHelper? = null
    private var screenSource: VideoSource? = null
    private var screenTrack: VideoTrack? = null

    /**
     * Looks the system service up again on every access instead of holding it.
     */
    private val audioManager: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Returns false when no offer is waiting, including once an accept has finished.
     */
    fun pendingOfferIsVideo(): Boolean = pendingOffer?.withVideo ?: false

    /**
     * Places a call. A no-op unless IDLE, so a relaunched effect does not call twice. CALLING is
     * set before this returns; the offer itself is made on [scope], so it outlives the caller.
     */
    suspend fun startCall(peerPubKey: String, video: Boolean) {
        // The IDLE check and the move to CALLING happen under one lock, so two overlapping calls
        // to startCall cannot both begin a call. The return exits startCall itself.
        val callId = mu.withLock {
            if (_state.value != CallState.IDLE) return
            val id = UUID.randomUUID().toString()
            beginCall(id, peerPubKey, outgoing = true, video = video)
            _state.value = CallState.CALLING
            id
        }
        // The service start and the placeCall launch both run outside the lock, and startCall
        // returns without waiting for the offer to be made.
        startCallService()
        scope.launch { placeCall(callId, peerPubKey, video) }
    }

    private suspend fun placeCall(callId: String, peer: String, video: Boolean) {
        try {
            // Credentials are fetched before the lock is taken, so a network fetch never holds the
            // mutex. With null credentials the connection is built with no ICE servers.
            val creds = turnCredentials()
            mu.withLock {
                // If the call ended or was replaced while the credentials were fetched, no peer
                // connection is built.
                if (currentCallId != callId) return
                val conn = createPeer(callId, peer, creds, video)
                val offer = suspendCancellableCoroutine<SessionDescription> { cont ->
                    conn.createOffer(CallControllerCreateOfferObserver(cont), MediaConstraints())
                }
                // The offer goes out before the local description is set, so no candidate can
                // reach the peer ahead of it.
                val sent = signaling.send(peer, CallSignal(callId = callId, kind = "offer", sdp = offer.description, withVideo = video))
                // check throws IllegalStateException, which the catch below turns into an aborted
                // call.
                check(sent) { "offer not sent" }
                conn.setLocalDescription(NoopSdpObserver(), offer)
                // The outgoing ring timer: if the same call is still CALLING after
                // RING_TIMEOUT_MS, it tells the peer "end" and aborts the call.
                ringTimeout = scope.launch {
                    delay(RING_TIMEOUT_MS)
                    if (_state.value == CallState.CALLING && currentCallId == callId) {
                        signaling.send(peer, CallSignal(callId = callId, kind = "end"))
                        abortStartCall(callId)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not logged and aborted like a real failure.
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "startCall failed: ${e.message}")
            abortStartCall(callId)
        }
    }

    /**
     * join makes the caller wait until the accept has finished on the controller's scope.
     */
    suspend fun acceptCall(callId: String) = onScope { accept(callId) }

    private suspend fun accept(callId: String) {
        mu.withLock {
            // Only the call that is ringing with this id can be accepted. The timer is cancelled
            // so that it cannot end the call while it is being set up.
            if (_state.value != CallState.RINGING || currentCallId != callId) return
            ringTimeout?.cancel(); ringTimeout = null
        }
        // The lock is released while the service starts and the credentials load, so the state and
        // call id are checked again below: an inbound "end" may have torn the call down in the
        // meantime.
        startCallService()
        val creds = turnCredentials()
        mu.withLock {
            val offer = pendingOffer
            val peer = peerPubKey
            if (_state.value != CallState.RINGING || currentCallId != callId || offer == null || peer == null) return
            try {
                val conn = createPeer(callId, peer, creds, offer.withVideo)
                suspendCancellableCoroutine<Unit> { cont ->
                    conn.setRemoteDescription(
                        CallControllerSetRemoteDescObserver(cont),
                        SessionDescription(SessionDescription.Type.OFFER, offer.sdp ?: ""),
                    )
                }
                // Applies any candidates that the caller sent before the answer existed.
                onRemoteDescriptionSet(conn)
                _remoteVideoActive.value = offer.withVideo
                val answer = suspendCancellableCoroutine<SessionDescription> { cont ->
                    conn.createAnswer(CallControllerCreateAnswerObserver(cont), MediaConstraints())
                }
                // The answer echoes the offer's video flag back to the caller.
                val sent = signaling.send(peer, CallSignal(callId = callId, kind = "answer", sdp = answer.description, withVideo = offer.withVideo))
                check(sent) { "answer not sent" }
                // As with the offer, the answer is sent before the local description is set.
                conn.setLocalDescription(NoopSdpObserver(), answer)
                // Cleared only after a successful answer. The state stays RINGING until ICE
                // connects.
                pendingOffer = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "acceptCall failed: ${e.message}")
                // A failed accept ends the call. With connectedAtMs at 0, declined false and
                // outgoing false, the log outcome is "missed".
                cleanup(CallState.ENDED)
            }
        }
    }

    suspend fun declineCall(callId: String) = onScope { decline(callId) }

    private suspend fun decline(callId: String) {
        // declined is set before cleanup so the log entry reads "declined". The peer key is
        // captured first because cleanup clears it.
        val peer = mu.withLock {
            if (_state.value != CallState.RINGING || currentCallId != callId) return
            val peer = peerPubKey
            declined = true
            cleanup(CallState.ENDED)
            peer
        } ?: return
        // The reject is sent only after the lock is released and the call state is already reset.
        signaling.send(peer, CallSignal(callId = callId, kind = "reject"))
    }

    /** Ends an outgoing or connected call and tells the peer. */
    suspend fun hangup() = onScope {
        // The peer, id and state are read before teardown clears them. "end" is sent only when the
        // call was CALLING or CONNECTED, so a ringing call is not ended through this path.
        val peer = peerPubKey
        val callId = currentCallId
        val st = _state.value
        cleanupIfConnected(this@CallController)
        if (peer != null && callId != null && (st == CallState.CALLING || st == CallState.CONNECTED)) {
            signaling.send(peer, CallSignal(callId = callId, kind = "end"))
        }
    }

    suspend fun onInboundSignal(fromPubKey: String, sig: CallSignal) {
        var abort = false
        mu.withLock {
            // An offer that arrives during another call gets a "busy" reply. A repeated offer for
            // the current call id gets no reply and is dropped.
            if (sig.kind == "offer") {
                if (_state.value != CallState.IDLE) {
                    if (sig.callId != currentCallId) {
                        // Launched on the scope so that the send does not run while the lock is
                        // held.
                        scope.launch { signaling.send(fromPubKey, CallSignal(callId = sig.callId, kind = "busy")) }
                    }
                    return
                }
                beginCall(sig.callId, fromPubKey, outgoing = false, video = sig.withVideo)
                pendingOffer = sig
                _state.value = CallState.RINGING
                // The incoming ring timer ends an unanswered call as ENDED. Because the call is
                // incoming and not declined, it is logged as "missed".
                ringTimeout = scope.launch {
                    delay(RING_TIMEOUT_MS)
                    mu.withLock {
                        if (_state.value == CallState.RINGING && currentCallId == sig.callId) cleanup(CallState.ENDED)
                    }
                }
                return
            }
            // Every other kind of message must match both the current call id and the current
            // peer, or it is ignored.
            if (sig.callId != currentCallId || fromPubKey != peerPubKey) return
            when (sig.kind) {
                "answer" -> {
                    val conn = pc
                    // Only the caller, while still CALLING with a live connection, applies an
                    // answer.
                    if (_state.value != CallState.CALLING || !outgoing || conn == null) return
                    ringTimeout?.cancel(); ringTimeout = null
                    _remoteVideoActive.value = sig.withVideo
                    try {
                        suspendCancellableCoroutine<Unit> { cont ->
                            conn.setRemoteDescription(
                                CallControllerSetRemoteDescObserver(cont),
                                SessionDescription(SessionDescription.Type.ANSWER, sig.sdp ?: ""),
                            )
                        }
                        onRemoteDescriptionSet(conn)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Log.w(TAG, "answer not applied: ${e.message}")
                        cleanup(CallState.ENDED)
                    }
                }
                "candidate" -> {
                    // A candidate with no candidate string is dropped. A missing sdpMid or line
                    // index falls back to a default.
                    val c = IceCandidate(sig.sdpMid ?: "", sig.sdpMLineIndex ?: 0, sig.candidate ?: return)
                    val conn = pc
                    // Queued until the remote description is set, because before then the
                    // connection cannot use remote candidates.
                    if (remoteDescriptionSet && conn != null) conn.addIceCandidate(c) else pendingCandidates += c
                }
                "media_state" -> {
                    _remoteVideoActive.value = sig.withVideo
                    _remoteScreenSharing.value = sig.screenSharing
                }
                "end" -> {
                    val st = _state.value
                    if (st == CallState.CALLING || st == CallState.RINGING || st == CallState.CONNECTED) cleanup(CallState.ENDED)
                }
                "reject", "busy" -> if (_state.value == CallState.CALLING) {
                    declined = sig.kind == "reject"
                    abort = true
                }
            }
        }
        // abortStartCall runs after the lock is released, just as it does from placeCall's failure
        // path, which holds no lock.
        if (abort) abortStartCall(sig.callId)
    }

    /**
     * Does not lock. When no call is active there is no track, so the call has no effect.
     */
    fun setMute(muted: Boolean) {
        localAudioTrack?.setEnabled(!muted)
    }

    /**
     * Failures from the audio manager are swallowed.
     */
    fun setSpeaker(on: Boolean) {
        runCatching {
            val am = audioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = on
        }
    }

    /**
     * Passing null means no completion callback is needed. Without a camera capturer the call does
     * nothing.
     */
    fun flipCamera() {
        cameraCapturer?.switchCamera(null)
    }

    suspend fun setVideoEnabled(on: Boolean) = onScope { switchVideo(on) }

    private suspend fun switchVideo(on: Boolean) {
        mu.withLock {
            // Does nothing when no call track exists or the camera is already in the requested
            // state.
            val track = _localVideoTrack.value ?: return
            if (_videoEnabled.value == on) return
            track.setEnabled(on)
            val capturer = cameraCapturer
            // Capture is started or stopped on the IO dispatcher while the lock is still held, at
            // 640x480 and 30 fps, and failures are ignored.
            withContext(Dispatchers.IO) {
                if (on) runCatching { capturer?.startCapture(640, 480, 30) } else runCatching { capturer?.stopCapture() }
            }
            _videoEnabled.value = on
            // The peer is told only after the local flag has been updated.
            sendMediaState()
        }
    }

    /** Sends the screen instead of the camera; [data] is the MediaProjection consent result. */
    suspend fun startScreenShare(data: Intent) = onScope { screenShareStart(data) }

    private suspend fun screenShareStart(data: Intent) {
        mu.withLock {
            // Sharing can start only in a CONNECTED call and only once.
            if (_state.value != CallState.CONNECTED || _screenSharing.value) return
            val factory = PeerConnectionFactoryHolder.get(context)
            // If the system stops the projection, the share is stopped through the controller's
            // scope instead of inside the callback.
            val capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
                override fun onStop() {
                    scope.launch { stopScreenShareOnStop() }
                }
            })
            val helper = SurfaceTextureHelper.create("ScreenCaptureThread", eglContext)
            // The true flag marks this as a screencast source.
            val source = factory.createVideoSource(true)
            capturer.initialize(helper, context, source.capturerObserver)
            val dm = context.resources.displayMetrics
            // Captures at the display's full pixel size and 15 fps.
            capturer.startCapture(dm.widthPixels, dm.heightPixels, 15)
            val track = factory.createVideoTrack("ARDAMSv1", source)
            // Swaps the outgoing track on the existing sender without renegotiating. With
            // ownership false the sender does not dispose the track; this controller does that
            // itself when the share stops or the call ends.
            videoSender?.setTrack(track, false)
            screenCapturer = capturer; screenHelper = helper; screenSource = source; screenTrack = track
            _screenSharing.value = true
            sendMediaState()
        }
    }

    suspend fun stopScreenShare() = onScope { screenShareStop() }

    private suspend fun screenShareStop() {
        mu.withLock {
            if (!_screenSharing.value) return
            // Puts the camera track back on the sender before the screen objects are released.
            videoSender?.setTrack(_localVideoTrack.value, false)
            val capturer = screenCapturer; val helper = screenHelper; val source = screenSource; val track = screenTrack
            // The fields are cleared before disposal, so nothing refers to objects that are being
            // released.
            screenCapturer = null; screenHelper = null; screenSource = null; screenTrack = null
            withContext(Dispatchers.IO) { disposeMediaResources(capturer, helper, source) }
            runCatching { track?.dispose() }
            _screenSharing.value = false
            sendMediaState()
        }
    }

    /**
     * Tears the call down and records it. Always called with [mu] held; never locks it itself.
     */
    internal suspend fun cleanup(endState: CallState) {
        // The ring timeout itself may be what ends the call: it must not cancel itself here.
        val self = currentCoroutineContext()[Job]
        // Cancels the ring timer unless that timer is the coroutine running this cleanup.
        ringTimeout?.let { if (it !== self) it.cancel() }; ringTimeout = null
        val callId = currentCallId
        val peer = peerPubKey

        // Every field is copied to a local and then nulled before disposal, so later code sees no
        // half-released objects.
        val conn = pc; pc = null
        val camera = cameraCapturer; val camHelper = cameraHelper; val camSource = cameraSource
        val screen = screenCapturer; val scrHelper = screenHelper; val scrSource = screenSource; val scrTrack = screenTrack
        cameraCapturer = null; cameraHelper = null; cameraSource = null
        screenCapturer = null; screenHelper = null; screenSource = null; screenTrack = null
        // Camera and screen capture are stopped and released on the IO dispatcher.
        withContext(Dispatchers.IO) { disposeCapture(camera, camHelper, camSource, screen, scrHelper, scrSource) }
        // The connection is closed before it is disposed, and each release step is wrapped so that
        // one failure does not skip the rest.
        conn?.let { runCatching { it.close() } }
        conn?.let { runCatching { it.dispose() } }
        scrTrack?.let { runCatching { it.dispose() } }
        localAudioTrack?.let { runCatching { it.dispose() } }
        localAudioSource?.let { runCatching { it.dispose() } }
        localAudioTrack = null; localAudioSource = null; videoSender = null
        restoreAudio()
        stopCallService()

        if (callId != null && peer != null) {
            val now = System.currentTimeMillis()
            // The checks go in order, so a connected call always reads "answered". An outgoing
            // call that was neither connected nor declined reads "canceled".
            val outcome = when {
                connectedAtMs > 0 -> "answered"
                declined -> "declined"
                outgoing -> "canceled"
                else -> "missed"
            }
            recordCallLogEntry(logCallEvent, CallLogEntity(
                id = callId,
                peerPubKey = peer,
                direction = if (outgoing) "out" else "in",
                outcome = outcome,
                withVideo = withVideo,
                ts = startedAtMs,
                durationMs = if (connectedAtMs > 0) now - connectedAtMs else null,
            ))
        }

        // Resets every flow the UI reads, so no track or flag outlives the call.
        _localVideoTrack.value = null
        _remoteVideoTrack.value = null
        _videoEnabled.value = false
        _remoteVideoActive.value = false
        _screenSharing.value = false
        _remoteScreenSharing.value = false
        pendingCandidates.clear()
        remoteDescriptionSet = false
        pendingOffer = null
        // With the id cleared, every remaining callback or timer from this call fails its id
        // check.
        currentCallId = null
        peerPubKey = null
        _state.value = endState
        // After END_HOLD_MS the state returns to IDLE, but only if no new call has started in the
        // meantime and the state is still this end state.
        scope.launch {
            delay(END_HOLD_MS)
            mu.withLock { if (currentCallId == null && _state.value == endState) _state.value = CallState.IDLE }
        }
    }

    /**
     * Runs [block] on [scope]: the screens call these from their own scopes, and leaving the screen
     * must not cut a teardown or a negotiation short.
     */
    private suspend fun onScope(block: suspend () -> Unit) = scope.launch { block() }.join()

    /**
     * Resets all per-call fields for a new call. Callers hold the lock.
     */
    private fun beginCall(callId: String, peer: String, outgoing: Boolean, video: Boolean) {
        currentCallId = callId
        peerPubKey = peer
        this.outgoing = outgoing
        withVideo = video
        startedAtMs = System.currentTimeMillis()
        connectedAtMs = 0L
        declined = false
        remoteDescriptionSet = false
        pendingCandidates.clear()
    }

    private suspend fun turnCredentials(): TurnCredentials? {
        // A cached credential is used until the moment its expiry time passes.
        cachedCredentials?.let { if (it.expiresAtMs() > System.currentTimeMillis()) return it }
        // Whatever the fetch returns, including null, replaces the cache.
        return credentials.fetch().also { cachedCredentials = it }
    }

    /** Builds the peer connection with the microphone and a camera track (on only when [video]). */
    private fun createPeer(callId: String, peer: String, creds: TurnCredentials?, video: Boolean): PeerConnection {
        val factory = PeerConnectionFactoryHolder.get(context)
        // Gives a list of one TURN server, or an empty list when there are no credentials.
        val iceServers = listOfNotNull(creds?.let {
            PeerConnection.IceServer.builder(it.turnUrl).setUsername(it.username).setPassword(it.password).createIceServer()
        })
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // When the factory returns no connection, an exception is thrown, which the callers' catch
        // blocks turn into a failed call.
        val conn = factory.createPeerConnection(cfg, peerObserver(callId, peer))
            ?: throw IllegalStateException("createPeerConnection failed")
        pc = conn
        // Moves the audio into call mode with the speaker off before the microphone track is
        // created.
        configureAudioForCall()

        val audioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
        localAudioSource = audioSource; localAudioTrack = audioTrack
        conn.addTrack(audioTrack, listOf("ARDAMS"))

        // The first front-facing camera is preferred; if there is none, the first camera is used.
        val enumerator = Camera2Enumerator(context)
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        val capturer = enumerator.createCapturer(deviceName, LocalVideoCameraEvents())
        val helper = SurfaceTextureHelper.create("CaptureThread", eglContext)
        val source = factory.createVideoSource(false)
        capturer?.initialize(helper, context, source.capturerObserver)
        val videoTrack = factory.createVideoTrack("ARDAMSv0", source)
        // The camera track is created even for an audio call but left disabled, so turning video
        // on later only enables it and starts capture.
        videoTrack.setEnabled(video)
        if (video) runCatching { capturer?.startCapture(640, 480, 30) }
        cameraCapturer = capturer; cameraHelper = helper; cameraSource = source
        // The sender is kept so that screen sharing can swap the track on it.
        videoSender = conn.addTrack(videoTrack, listOf("ARDAMS"))
        _localVideoTrack.value = videoTrack
        _videoEnabled.value = video
        return conn
    }

    /** Applies the remote candidates that came before the remote description. */
    private fun onRemoteDescriptionSet(conn: PeerConnection) {
        // The flag is set before the queue is flushed, so candidates that arrive later skip the
        // queue.
        remoteDescriptionSet = true
        pendingCandidates.forEach { conn.addIceCandidate(it) }
        pendingCandidates.clear()
    }

    private fun peerObserver(callId: String, peer: String) = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Each local candidate is sent through the controller's scope.
            scope.launch { sendCandidate(this@CallController, peer, callId, c) }
        }
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>?) {
            val track = receiver.track()
            // Only video tracks are published to the UI.
            if (track is VideoTrack) scope.launch {
                mu.withLock { if (currentCallId == callId) _remoteVideoTrack.value = track }
            }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            when (s) {
                // Both sides move to CONNECTED from here. The callee stays RINGING through accept
                // until ICE reports that it is connected.
                PeerConnection.IceConnectionState.CONNECTED -> scope.launch {
                    mu.withLock {
                        val st = _state.value
                        if (currentCallId == callId && (st == CallState.CALLING || st == CallState.RINGING)) {
                            connectedAtMs = System.currentTimeMillis()
                            _state.value = CallState.CONNECTED
                        }
                    }
                }
                // A lost or failed connection tears down only a call that had reached CONNECTED.
                PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED ->
                    if (currentCallId == callId && _state.value == CallState.CONNECTED) {
                        scope.launch { cleanupAfterIceFailure(this@CallController) }
                    }
                else -> {}
            }
        }
        // The remaining observer callbacks are unused.
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState) {}
        override fun onIceConnectionReceivingChange(p0: Boolean) {}
        override fun onSignalingChange(p0: PeerConnection.SignalingState) {}
        override fun onAddStream(p0: MediaStream) {}
        override fun onRemoveStream(p0: MediaStream) {}
    }

    /** Tells the peer whether the camera and the screen share are on. Called with [mu] held. */
    private fun sendMediaState() {
        // Nothing is sent when no call is active.
        val peer = peerPubKey ?: return
        val callId = currentCallId ?: return
        val sig = CallSignal(callId = callId, kind = "media_state", withVideo = _videoEnabled.value, screenSharing = _screenSharing.value)
        // Sent through the controller's scope so that the caller keeps holding the lock without
        // waiting on the network.
        scope.launch { signaling.send(peer, sig) }
    }

    private fun configureAudioForCall() {
        runCatching {
            val am = audioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            // Applies the saved choice of audio input from the AUDIO_PREFS preferences.
            AudioInputDevices.apply(am, context.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE))
        }
    }

    private fun restoreAudio() {
        runCatching {
            val am = audioManager
            // clearCommunicationDevice exists only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * A failed service start or stop is ignored.
     */
    private fun startCallService() {
        runCatching { ContextCompat.startForegroundService(context, Intent(context, CallForegroundService::class.java)) }
    }

    private fun stopCallService() {
        runCatching { context.stopService(Intent(context, CallForegroundService::class.java)) }
    }

    companion object {
        private const val TAG = "CallController"
        /** An unanswered call rings this long; the callee drops offers older than that as well. */
        private const val RING_TIMEOUT_MS = 30_000L
        /** How long ENDED / MISSED_OUT is shown before the state returns to IDLE. */
        private const val END_HOLD_MS = 1_000L
        /** Preferences the audio input choice ([AudioInputDevices]) is kept in. */
        internal const val AUDIO_PREFS = "phase4"
    }
}
