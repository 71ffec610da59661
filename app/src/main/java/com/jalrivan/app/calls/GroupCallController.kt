/*
 * Runs one group call as a single PeerConnection to a forwarding server reached over the relay,
 * with per-frame AES-GCM encryption. start routes audio, creates a random media key stored under
 * the call id and own public key, feeds it to a key provider that a bridge coroutine keeps in sync
 * with the key store, and attaches sender cryptors before sending an offer and distributing the
 * key. Relay events collected on a per-call scope then drive the remote track map, key sends to
 * joiners and teardown. cleanup is the one teardown path for hangup, failures and server errors,
 * and it resets every field so start can run again once state returns to IDLE.
 */
package com.jalrivan.app.calls

import android.content.Context
import android.media.AudioManager
import android.os.Build
import com.jalrivan.app.AppContainer
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.model.CallSignal
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.model.MediaKey
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * 1-to-n group call controller: audio + video, SFU-mediated.
 */
class GroupCallController(
    private val ctx: Context,
    private val eglContext: EglBase.Context,
    private val container: AppContainer,
    internal val relaySupplier: () -> RelayConnection?,
) {
    /**
     * Received tracks of one remote participant; a join event inserts an empty instance before any
     * track has arrived.
     */
    data class RemoteTracks(
        val audio: AudioTrack? = null,
        val video: VideoTrack? = null,
        val ssrcAudio: Long = 0,
        val ssrcVideo: Long = 0,
    )

    /**
     * Moves IDLE to JOINING in start, to CONNECTED when ICE connects, to ENDED in cleanup and back
     * to IDLE 500 ms later; start only proceeds from IDLE.
     */
    private val _state = MutableStateFlow(GroupCallState.IDLE)
    val state: StateFlow<GroupCallState> = _state

    /**
     * Keyed by the remote participant's public key string, which comes either from a stream id or
     * from a join event.
     */
    private val _remoteTracks = MutableStateFlow<Map<String, RemoteTracks>>(emptyMap())
    val remoteTracks: StateFlow<Map<String, RemoteTracks>> = _remoteTracks

    /**
     * Lives as long as the controller and is never cancelled by cleanup, so the delayed IDLE
     * reset, capture disposal and auto-hangup outlive the per-call scope.
     */
    private val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Relay events and ICE callbacks are matched against this value, so events for any other call
     * are ignored.
     */
    var callId: String? = null; private set
    private var groupId: String? = null
    private var pc: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localVideoSource: VideoSource? = null

    private var keyProvider: GroupCallKeyProvider? = null
    private var keyBridgeJob: Job? = null
    private val senderCryptors = mutableListOf<FrameCryptor>()
    private val receiverCryptors = mutableListOf<FrameCryptor>()

    /**
     * Per-call scope created in start and cancelled in cleanup; it runs the relay event collector
     * and ICE candidate sends.
     */
    private var scope: CoroutineScope? = null
    /**
     * Results are discarded, so a failed setLocalDescription or setRemoteDescription leaves no
     * trace here.
     */
    internal val noopSdpObserver = object : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }
    /**
     * Set by the first join event; auto-hangup on an empty map needs it, so a call nobody has
     * joined is not ended by a stray leave.
     */
    private var hadPeers = false

    suspend fun start(groupId: String, callId: String? = null) {
        if (_state.value != GroupCallState.IDLE) return
        val identity = container.keyStore.loadIdentity() ?: return
        // A null callId means this device opens the call, and only then are invites sent at the
        // end.
        val freshHangup = callId == null
        val cid = callId ?: UUID.randomUUID().toString()
        this.callId = cid
        this.groupId = groupId
        _state.value = GroupCallState.JOINING
        configureAudioForCall()

        val scope = CoroutineScope(SupervisorJob())
        this.scope = scope

        // The same (cid, myPub) pair used to store the key is the participant id given to the
        // sender cryptors below.
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val myPub = identity.identityKey.encodedPublicKey()
        container.mediaKeyStore.put(cid, myPub, key)

        val factory = PeerConnectionFactoryHolder.get(ctx)
        val kp = GroupCallKeyProvider.create()
        keyProvider = kp
        keyBridgeJob = GroupCallKeyBridge(container.mediaKeyStore, kp, cid).start(scope)
        kp.setMediaKey(myPub, key)

        // No ICE servers are listed; Unified Plan is required for the addTransceiver calls used
        // below.
        val cfg = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // Failure here tears down through cleanup, so state still passes ENDED and returns to
        // IDLE.
        val peer = factory.createPeerConnection(cfg, peerObserver()) ?: run { cleanup(); return }
        pc = peer

        // Audio
        val audioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
        localAudioTrack = audioTrack
        localAudioSource = audioSource
        val audioTx = peer.addTransceiver(
            audioTrack,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
        )
        val audioSender = audioTx.sender
        // Frames are encrypted under own public key as participant id, so receivers decrypt with
        // the key they got for that public key.
        val audioCryptor = FrameCryptorFactory.createFrameCryptorForRtpSender(
            factory, audioSender, myPub, FrameCryptorAlgorithm.AES_GCM, kp.unwrap(),
        )
        audioCryptor.setEnabled(true)
        senderCryptors += audioCryptor

        // Video (disabled by default)
        val enumerator = Camera2Enumerator(ctx)
        // Prefers a front-facing camera and otherwise takes the first listed device.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        val capturer = enumerator.createCapturer(deviceName, null)
        val helper = SurfaceTextureHelper.create("GroupCallVideoThread", eglContext)
        val vSource = factory.createVideoSource(false)
        // Without a capturer the video track still exists but never receives frames.
        if (capturer != null) {
            capturer.initialize(helper, ctx, vSource.capturerObserver)
            // Don't startCapture yet — toggled by user.
        }
        // Added disabled so the video transceiver is already in the offer; setVideoEnabled later
        // toggles it without renegotiating.
        val vTrack = factory.createVideoTrack("ARDAMSv0", vSource).apply {
            setEnabled(false)
        }
        _localVideoTrack.value = vTrack
        videoCapturer = capturer
        surfaceTextureHelper = helper
        localVideoSource = vSource

        val videoTx = peer.addTransceiver(
            vTrack,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
        )
        val videoSender = videoTx.sender
        val videoCryptor = FrameCryptorFactory.createFrameCryptorForRtpSender(
            factory, videoSender, myPub, FrameCryptorAlgorithm.AES_GCM, kp.unwrap(),
        )
        videoCryptor.setEnabled(true)
        senderCryptors += videoCryptor

        // Started before the join is sent so the collector is running when the answer arrives.
        scope.launch { observeRelayEvents() }

        // Without a relay the call ends silently instead of throwing.
        val relay = relaySupplier() ?: run { cleanup(); return }
        // An offer or send failure tears down first and then rethrows to the caller.
        try {
            val offerSdp = createOffer(peer)
            relay.sendSFUJoin(cid, groupId, offerSdp.description)
        } catch (e: Exception) {
            cleanup()
            throw e
        }
        broadcastMyMediaKey(myPub, key)
        if (freshHangup) broadcastGroupCallInvite(myPub, cid, groupId)
    }

    /**
     * The leave is sent only when a relay is available; cleanup runs either way.
     */
    suspend fun hangup() {
        val cid = callId ?: return
        relaySupplier()?.sendSFULeave(cid)
        cleanup()
    }

    /**
     * Cryptors and the key provider go first, before the peer connection they are attached to is
     * closed.
     */
    private fun cleanup() {
        restoreAudio()
        senderCryptors.forEach { runCatching { it.dispose() } }; senderCryptors.clear()
        receiverCryptors.forEach { runCatching { it.dispose() } }; receiverCryptors.clear()
        keyBridgeJob?.cancel(); keyBridgeJob = null
        keyProvider?.close(); keyProvider = null

        val audioTrack = localAudioTrack; val audioSource = localAudioSource
        val peer = pc
        // Fields are nulled before closing, so a repeated cleanup or a late callback finds nothing
        // left to dispose.
        pc = null; localAudioTrack = null; localAudioSource = null
        peer?.let { runCatching { it.close() } }
        peer?.let { runCatching { it.dispose() } }
        audioTrack?.let { runCatching { it.dispose() } }
        audioSource?.let { runCatching { it.dispose() } }

        // Capture releases can block; dispose them off the main thread.
        _localVideoTrack.value = null
        // Snapshotting then nulling lets the background job dispose this call's capture objects
        // even if start reassigns the fields.
        val capturer = videoCapturer; val helper = surfaceTextureHelper; val vSource = localVideoSource
        videoCapturer = null; surfaceTextureHelper = null; localVideoSource = null
        controllerScope.launch(Dispatchers.IO) {
            runCatching { capturer?.stopCapture() }
            runCatching { capturer?.dispose() }
            runCatching { helper?.dispose() }
            runCatching { vSource?.dispose() }
        }

        hadPeers = false
        // Must run before callId is nulled a few lines below.
        container.mediaKeyStore.clearCall(callId ?: "")
        _remoteTracks.value = emptyMap()
        _state.value = GroupCallState.ENDED
        // When cleanup runs from the relay collector, as on an SFU error, this cancels the
        // collector that called it.
        scope?.cancel(); scope = null
        callId = null; groupId = null
        controllerScope.launch {
            delay(500)
            _state.value = GroupCallState.IDLE
        }
    }

    /**
     * Has no effect before start or after cleanup because the track is null then.
     */
    fun setMute(muted: Boolean) {
        localAudioTrack?.setEnabled(!muted)
    }

    /**
     * Turning on starts capture at 640x480, 30 fps; capture errors are swallowed and the track
     * stays enabled.
     */
    fun setVideoEnabled(on: Boolean) {
        _localVideoTrack.value?.setEnabled(on)
        val capturer = videoCapturer
        if (on) {
            // CameraVideoCapturer.startCapture takes (width, height, fps).
            runCatching { capturer?.startCapture(640, 480, 30) }
        } else {
            runCatching { capturer?.stopCapture() }
        }
    }

    // ------------------------------------------------------------------
    // Audio routing
    // ------------------------------------------------------------------

    private val audioManager: AudioManager
        get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Speaker is switched on first, then AudioInputDevices applies the preferences stored in
     * CallController's audio prefs file; any failure is swallowed.
     */
    private fun configureAudioForCall() {
        runCatching {
            val am = audioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Default to speaker.
            am.isSpeakerphoneOn = true
            AudioInputDevices.apply(am, ctx.getSharedPreferences(CallController.AUDIO_PREFS, Context.MODE_PRIVATE))
        }
    }

    /**
     * Reverses configureAudioForCall; clearing the communication device is only done on API 31 and
     * above.
     */
    private fun restoreAudio() {
        runCatching {
            val am = audioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Also forces communication mode, so it works even if called before start.
     */
    fun setSpeaker(on: Boolean) {
        runCatching {
            val am = audioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = on
        }
    }

    private fun peerObserver() = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Candidates are dropped once callId is null or the per-call scope has been cancelled.
            val cid = callId ?: return; scope?.launch {
                relaySupplier()?.sendSFUCandidate(cid, c.sdpMid, c.sdpMLineIndex, c.sdp)
            }
        }
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>?) {
            // Each remote peer signals via streamId "stream-<senderPub>".
            val pubKey = mediaStreams?.firstOrNull()?.id?.removePrefix("stream-") ?: return
            // A receiver cryptor is created only while a key provider exists, keyed by the
            // sender's public key.
            keyProvider?.let { kp ->
                val cryptor = FrameCryptorFactory.createFrameCryptorForRtpReceiver(
                    PeerConnectionFactoryHolder.get(ctx), receiver, pubKey,
                    FrameCryptorAlgorithm.AES_GCM, kp.unwrap(),
                ).apply { setEnabled(true) }
                receiverCryptors += cryptor
            }
            // Merges by kind, so an audio and a video track for the same key end up in one entry.
            receiver.track()?.let { track ->
                _remoteTracks.update { map ->
                    val current = map[pubKey] ?: RemoteTracks()
                    val updated = when (track) {
                        is AudioTrack -> current.copy(audio = track)
                        is VideoTrack -> current.copy(video = track)
                        else -> current
                    }
                    map + (pubKey to updated)
                }
            }
        }
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState) {}
        override fun onIceConnectionReceivingChange(p0: Boolean) {}
        // Only CONNECTED changes state; disconnection or failure leaves it unchanged.
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            if (s == PeerConnection.IceConnectionState.CONNECTED) _state.value = GroupCallState.CONNECTED
        }
        override fun onSignalingChange(p0: PeerConnection.SignalingState) {}
        override fun onAddStream(p0: MediaStream) {}
        override fun onRemoveStream(p0: MediaStream) {}
    }

    /**
     * Collects until the per-call scope is cancelled; every branch checks the event's callId
     * against the current one.
     */
    private suspend fun observeRelayEvents() {
        val bus = container.sfuEvents()
        bus.collect { event ->
            when {
                event is RelayEvent.SFUAnswer && event.callId == callId -> applyAnswer(event.sdp)
                // A joiner gets an empty entry at once, then receives own media key only if the
                // group state lists it as a member.
                event is RelayEvent.SFUParticipantJoined && event.callId == callId -> {
                    hadPeers = true
                    _remoteTracks.update { map ->
                        if (map.containsKey(event.pubkey)) map else map + (event.pubkey to RemoteTracks())
                    }
                    val myPub = container.keyStore.loadIdentity()?.identityKey?.encodedPublicKey() ?: return@collect
                    val key = container.mediaKeyStore.get(callId!!, myPub) ?: return@collect
                    if (!isGroupMember(event.pubkey)) return@collect
                    sendMediaKey(event.pubkey, myPub, key)
                }
                // Example: with two peers joined, both leaving empties the map and, if CONNECTED,
                // triggers hangup; it runs on controllerScope because cleanup cancels this
                // collector's scope.
                event is RelayEvent.SFUParticipantLeft && event.callId == callId -> {
                    container.mediaKeyStore.forgetSender(callId!!, event.pubkey)
                    _remoteTracks.update { it - event.pubkey }
                    // When every peer has left a connected call, end it.
                    if (hadPeers && _remoteTracks.value.isEmpty() &&
                        _state.value == GroupCallState.CONNECTED
                    ) {
                        controllerScope.launch { hangup() }
                    }
                }
                // Ends the call without sending a leave.
                event is RelayEvent.SFUError && event.callId == callId -> cleanup()
                else -> {}
            }
        }
    }

    /**
     * Does nothing once cleanup has cleared pc.
     */
    private fun applyAnswer(sdp: String) {
        pc?.setRemoteDescription(noopSdpObserver, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Suspends until the offer exists; the local description is set without waiting, and only
     * creation failure resumes with an IllegalStateException.
     */
    private suspend fun createOffer(pc: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    pc.setLocalDescription(noopSdpObserver, sdp)
                    cont.resume(sdp)
                }
                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    cont.resumeWithException(IllegalStateException(error))
                }
                override fun onSetFailure(error: String?) {}
            }
            // Mandatory constraints ask to receive both audio and video from the server.
            pc.createOffer(observer, MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            })
        }

    /**
     * False when there is no group id, no stored group, or the public key is absent from the
     * parsed member list.
     */
    private suspend fun isGroupMember(pubKey: String): Boolean {
        val gid = groupId ?: return false
        val group = container.groupStore.getGroup(gid) ?: return false
        return GroupStateCodec.parse(group.stateJson).members.any { it.pubKey == pubKey }
    }

    /**
     * Sends to every member except self; nothing is sent if the group is not stored.
     */
    private suspend fun broadcastMyMediaKey(myPub: String, myKey: ByteArray) {
        val group = container.groupStore.getGroup(groupId!!) ?: return
        val state = GroupStateCodec.parse(group.stateJson)
        for (m in state.members) {
            if (m.pubKey == myPub) continue
            sendMediaKey(m.pubKey, myPub, myKey)
        }
    }

    /**
     * The key is base64url without padding, so 16 bytes become 22 characters; nothing is sent
     * without a relay.
     */
    private suspend fun sendMediaKey(toPubKey: String, myPub: String, myKey: ByteArray) {
        val relay = relaySupplier() ?: return
        val payload = ChatPayload(mediaKey = MediaKey(
            callId = callId!!,
            pubkey = myPub,
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(myKey),
        ))
        // encodeDefaults = false keeps unset ChatPayload fields out of the JSON.
        val jsonStr = Json { encodeDefaults = false }.encodeToString(ChatPayload.serializer(), payload)
        container.sendDirectChatPayload(toPubKey, jsonStr, relay)
    }

    /**
     * Sends one invite per member except self, all over the same relay connection.
     */
    private suspend fun broadcastGroupCallInvite(myPub: String, cid: String, gid: String) {
        val group = container.groupStore.getGroup(gid) ?: return
        val state = GroupStateCodec.parse(group.stateJson)
        val relay = relaySupplier() ?: return
        val json = Json { encodeDefaults = false }
        for (m in state.members) {
            if (m.pubKey == myPub) continue
            val payload = ChatPayload(callSignal = CallSignal(
                kind = "group_call_invite", callId = cid, groupId = gid,
            ))
            val jsonStr = json.encodeToString(ChatPayload.serializer(), payload)
            container.sendDirectChatPayload(m.pubKey, jsonStr, relay)
        }
    }

}
