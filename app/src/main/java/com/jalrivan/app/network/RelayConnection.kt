/*
 * Keeps one authenticated WebSocket session to a relay and turns it into typed inbound events and
 * typed outbound requests. connect() opens a socket to the URL chosen by the attempt counter,
 * signs the relay's auth_challenge nonce with the identity key, and becomes Connected on the first
 * ack. That ack also flushes frames queued while offline. Each later inbound frame is decoded by
 * its type string and handed to an emit helper in a coroutine launched on scope, so the OkHttp
 * reader thread never waits on a collector. Every outbound request is encoded as a WireFrame and
 * goes through writeOrQueue, which shares the outbound deque and its lock with the ack handler and
 * disconnect(). Failures and closes schedule another connect() until disconnect() clears
 * shouldReconnect.
 */
package com.jalrivan.app.network

import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.AuthChallenge
import com.jalrivan.app.protocol.AuthResponse
import com.jalrivan.app.protocol.CancelInviteRequest
import com.jalrivan.app.protocol.ChannelCommentPublishAckWire
import com.jalrivan.app.protocol.ChannelCommentPublishWire
import com.jalrivan.app.protocol.ChannelCommentsFetchWire
import com.jalrivan.app.protocol.ChannelCommentsPageWire
import com.jalrivan.app.protocol.ChannelErrorWire
import com.jalrivan.app.protocol.ChannelHandleRecordWire
import com.jalrivan.app.protocol.ChannelPostNotifyWire
import com.jalrivan.app.protocol.ChannelPostPublishAckWire
import com.jalrivan.app.protocol.ChannelPostPublishWire
import com.jalrivan.app.protocol.ChannelPostsFetchWire
import com.jalrivan.app.protocol.ChannelPostsPageWire
import com.jalrivan.app.protocol.ChannelStateFetchWire
import com.jalrivan.app.protocol.ChannelStatePublishAckWire
import com.jalrivan.app.protocol.ChannelStatePublishWire
import com.jalrivan.app.protocol.ChannelStateSnapshotWire
import com.jalrivan.app.protocol.ChannelSubsCountResultWire
import com.jalrivan.app.protocol.ChannelSubsCountWire
import com.jalrivan.app.protocol.ChannelSubsFetchWire
import com.jalrivan.app.protocol.ChannelSubsListWire
import com.jalrivan.app.protocol.ChannelSubscribeAckWire
import com.jalrivan.app.protocol.ChannelSubscribeWire
import com.jalrivan.app.protocol.ChannelUnsubscribeAckWire
import com.jalrivan.app.protocol.ChannelUnsubscribeWire
import com.jalrivan.app.protocol.ClaimInviteRequest
import com.jalrivan.app.protocol.ClaimReceiptWire
import com.jalrivan.app.protocol.DeleteAckWire
import com.jalrivan.app.protocol.DeleteWire
import com.jalrivan.app.protocol.DeletedWire
import com.jalrivan.app.protocol.DeviceListRecordWire
import com.jalrivan.app.protocol.DeviceListResultWire
import com.jalrivan.app.protocol.DeviceRevokedWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.EnvelopeAckWire
import com.jalrivan.app.protocol.ErrorPayload
import com.jalrivan.app.protocol.FetchDeviceListWire
import com.jalrivan.app.protocol.FetchPreKeysRequest
import com.jalrivan.app.protocol.GetTurnCredentialsWire
import com.jalrivan.app.protocol.GroupErrorWire
import com.jalrivan.app.protocol.GroupStateFetchWire
import com.jalrivan.app.protocol.GroupStatePublishAckWire
import com.jalrivan.app.protocol.GroupStatePublishWire
import com.jalrivan.app.protocol.GroupStateSnapshotWire
import com.jalrivan.app.protocol.HandleErrorWire
import com.jalrivan.app.protocol.InviteDescriptorWire
import com.jalrivan.app.protocol.LookupChannelHandleResultWire
import com.jalrivan.app.protocol.LookupChannelHandleWire
import com.jalrivan.app.protocol.LookupRequest
import com.jalrivan.app.protocol.LookupResult
import com.jalrivan.app.protocol.MediaBlobWire
import com.jalrivan.app.protocol.MediaErrorWire
import com.jalrivan.app.protocol.MediaFetchWire
import com.jalrivan.app.protocol.MediaUploadAckWire
import com.jalrivan.app.protocol.MediaUploadWire
import com.jalrivan.app.protocol.PairingBegin
import com.jalrivan.app.protocol.PairingCancel
import com.jalrivan.app.protocol.PairingDeliver
import com.jalrivan.app.protocol.PairingJoin
import com.jalrivan.app.protocol.PairingPeerJoined
import com.jalrivan.app.protocol.PairingRelayFrame
import com.jalrivan.app.protocol.PreKeyBundlePublication
import com.jalrivan.app.protocol.PreKeyBundleResponse
import com.jalrivan.app.protocol.PublishInviteRequest
import com.jalrivan.app.protocol.PublishRevocationRequest
import com.jalrivan.app.protocol.RegisterChannelHandleAckWire
import com.jalrivan.app.protocol.RegisterChannelHandleWire
import com.jalrivan.app.protocol.RegisterPushTokenWire
import com.jalrivan.app.protocol.SendAckWire
import com.jalrivan.app.protocol.SendMessageWire
import com.jalrivan.app.protocol.SubscribeByHandleWire
import com.jalrivan.app.protocol.TurnCredentialsResultWire
import com.jalrivan.app.protocol.UnpublishRevocationRequest
import com.jalrivan.app.protocol.UnregisterPushTokenWire
import com.jalrivan.app.protocol.UserRecord
import com.jalrivan.app.protocol.WireFrame
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * OkHttp WebSocket connection to the relay with challenge/response auth.
 *
 * Reconnects automatically with exponential backoff, cycling through [relayUrls].
 * All messages are JSON [WireFrame]s. The `auth` frame is sent only in response to
 * the relay's `auth_challenge`; the connection is Connected only after the relay's
 * `ack`.
 */
open class RelayConnection(
    private val relayUrls: List<String>,
    private val identity: Identity,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Frames from the relay may carry fields the protocol classes don't declare. Ignoring
         * unknown keys keeps such frames decodable instead of sending them down the
         * malformed-frame paths below.
         */
        ignoreUnknownKeys = true
        /**
         * With coercion, a JSON null or an unknown enum value for a non-nullable property that has
         * a default takes that default, instead of failing the whole frame's decode.
         */
        coerceInputValues = true
    },
    /** Device id sent in the auth response; defaults to device-1. */
    val deviceId: String = "device-1",
) : HandleRelayApi {
    // Written both by callers (connect, disconnect) and by OkHttp listener threads. writeOrQueue
    // reads it under outboundLock to choose between sending now and queueing.
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    open val state: StateFlow<ConnectionState> = _state.asStateFlow()

    // This flow has no replay and no extra buffer. An emit with no subscriber is not kept, and an
    // emit suspends until every subscriber has taken the value. That is why each envelope is
    // emitted in its own launched coroutine rather than on the socket thread.
    internal val _incomingEnvelopes = MutableSharedFlow<Envelope>()

    /** Emitted for every inbound deliver_message frame. */
    open val incomingEnvelopes: SharedFlow<Envelope> = _incomingEnvelopes.asSharedFlow()

    // Up to 16 values can wait ahead of the slowest subscriber before emit suspends. Emits run in
    // launched coroutines, so a full buffer holds up those coroutines, not the reader thread.
    internal val _events = MutableSharedFlow<RelayEvent>(extraBufferCapacity = 16)

    // Implements HandleRelayApi. Every inbound frame other than deliver_message reaches
    // subscribers through this flow via the emit helpers.
    override val events: SharedFlow<RelayEvent> = _events.asSharedFlow()

    // Outbound frames queued while offline/unauthenticated and flushed on the next auth ack.
    // Bounded to [MAX_OUTBOUND] so a long outage doesn't grow memory (oldest dropped first).
    // Accessed from both callers and OkHttp callback threads (disconnect, the ack handler, sendFrame),
    // so all access goes through [outboundLock] for a coherent flushOutbound snapshot.
    private val outboundLock = Any()
    // Holds fully encoded WireFrame JSON strings, so a flush only has to hand them to the socket.
    // FIFO order here is the order frames go out.
    private val outbound = ArrayDeque<String>()
    // The cap is checked after each append. The 501st queued frame evicts the oldest, so the queue
    // never holds more than 500 strings.
    private val MAX_OUTBOUND = 500

    // The live socket. It is replaced on each connect() and set to null by disconnect(). onClosed
    // compares against it by identity to ignore callbacks from a socket that is no longer current.
    private var webSocket: WebSocket? = null
    // Counts attempts since the last successful auth. Modulo the URL count it picks the relay URL;
    // divided by the URL count it gives the backoff tier. It is reset to 0 on the handshake ack
    // and incremented before each scheduled reconnect.
    private var attempt = 0
    @Volatile
    private var shouldReconnect = false
    // Non-null only while a handshake is pending. The ack and error branches use it to tell the
    // auth outcome apart from ordinary frames.
    private var pendingAuth: CompletableDeferred<Result<Unit>>? = null

    /** Current relay URL, cycling across the configured list with modulo wraparound. */
    private fun currentUrl(): String = relayUrls[attempt % relayUrls.size]

    /** 0 ms during the first pass over [relayUrls], then 1 s, 2 s, 4 s … capped at 30 s. */
    private fun backoffMs(): Long {
        // Number of full passes over the URL list so far. With three URLs, attempts 0–2 give tries
        // 0, attempts 3–5 give 1, and attempts 6–8 give 2.
        val tries = attempt / relayUrls.size
        // On the first pass there is no backoff, so each relay is tried once quickly.
        // scheduleReconnect still floors the actual wait at 1 s.
        if (tries == 0) return 0L
        // Doubles per pass: tries 1 gives 1000 ms, 2 gives 2000 ms, 5 gives 16000 ms, and 6 gives
        // 32000 ms, which the cap turns into 30000 ms.
        return minOf(1_000L shl (tries - 1), 30_000L)
    }

    // Reached from onFailure and from the current socket's onClosed. It does nothing once
    // disconnect() has cleared shouldReconnect.
    private fun scheduleReconnect() {
        if (!shouldReconnect) return
        scope.launch {
            // Incremented before the next connect() builds its request, so each retry moves to the
            // next entry in relayUrls. After a successful auth has reset the counter to 0, the
            // first retry uses index 1, or index 0 again when there is only one URL.
            attempt++
            val delayMs = maxOf(backoffMs(), 1_000L)
            android.util.Log.w("RelayConnection", "ws scheduleReconnect attempt=$attempt in ${delayMs}ms")
            delay(delayMs)
            // Checked again after the delay, because disconnect() may have run while this
            // coroutine slept.
            if (shouldReconnect) connect()
        }
    }

    /**
     * Opens the socket and runs the auth handshake. Returns once the relay acks the
     * auth, or the attempt fails or is cancelled by [disconnect].
     */
    @Suppress("ComplexCondition", "UnusedPrivateProperty")
    suspend fun connect() {
        // Set first, even when the guard below returns early, so later failures and closes keep
        // scheduling reconnects.
        shouldReconnect = true
        val current = _state.value
        // Prevents a second socket while one is opening, handshaking or authenticated.
        // Disconnected and Failed both fall through to a fresh attempt.
        if (current is ConnectionState.Connected ||
            current is ConnectionState.Connecting ||
            current is ConnectionState.Authenticating) {
            return
        }

        // The handshake result this call waits on. The ack branch completes it with success. The
        // auth_challenge branch, the error branch and onFailure complete it with failure, and
        // disconnect() completes it with a cancellation.
        val auth = CompletableDeferred<Result<Unit>>()
        pendingAuth = auth
        // Connecting covers the connection and the WebSocket upgrade; onOpen then moves the state
        // to Authenticating.
        _state.value = ConnectionState.Connecting

        // The URL is fixed when the request is built, from the value attempt has at this moment.
        val request = Request.Builder().url(currentUrl()).build()
        // Any previous socket is closed with normal-closure code 1000 before it is replaced. By
        // the time that close completes, webSocket points at the new socket, so the old socket's
        // onClosed returns early instead of touching state or scheduling a reconnect.
        webSocket?.close(1000, "reconnect")
        // One listener object per socket. Its callbacks run on OkHttp's threads, not in scope.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                android.util.Log.w("RelayConnection", "ws onOpen url=${currentUrl()}")
                // The socket is open but is not used for queued traffic until the ack.
                // writeOrQueue keeps queueing while the state is Authenticating.
                _state.value = ConnectionState.Authenticating
            }

            @Suppress("LongMethod", "ReturnCount")
            override fun onMessage(ws: WebSocket, text: String) {
                // Every inbound message must decode as a WireFrame with a type and a payload. The
                // payload stays a JsonElement and is decoded per type below.
                val frame = try {
                    json.decodeFromString<WireFrame>(text)
                } catch (e: Exception) {
                    // One malformed frame must not kill the whole connection.
                    android.util.Log.w("RelayConnection", "Malformed WireFrame dropped: ${e.message}")
                    return
                }
                // Dispatches on the frame type string. Types not listed fall to the final branch
                // and are ignored.
                when (frame.type) {
                    "auth_challenge" -> {
                        // An undecodable challenge fails the pending connect(), sets Failed and
                        // closes the socket, and no auth frame is sent.
                        val challenge = try {
                            json.decodeFromJsonElement<AuthChallenge>(frame.payload)
                        } catch (e: Exception) {
                            _state.value = ConnectionState.Failed(e.message ?: "invalid auth_challenge")
                            pendingAuth?.complete(Result.failure(e))
                            ws.close(1000, "invalid auth_challenge")
                            return
                        }
                        // The nonce string is signed as its UTF-8 bytes, so the relay has to
                        // verify the signature over the same encoding.
                        val nonce = challenge.nonce
                        val sig = identity.identityKey.sign(nonce.toByteArray(Charsets.UTF_8))
                        // The response carries the encoded public key, this connection's deviceId,
                        // the echoed nonce and the signature.
                        val resp = AuthResponse(
                            identity.identityKey.encodedPublicKey(), deviceId, nonce, sig,
                        )
                        val reply = WireFrame(
                            "auth",
                            json.encodeToJsonElement(AuthResponse.serializer(), resp),
                        )
                        // Sent straight on ws rather than through writeOrQueue. The state is not
                        // Connected yet, so writeOrQueue would queue the auth frame behind the
                        // very ack it is meant to produce.
                        ws.send(json.encodeToString(reply))
                    }
                    "ack" -> {
                        // A non-null pendingAuth marks a handshake in progress, so the first ack
                        // completes it. It is cleared here before the queue is flushed, so the
                        // reply to a flushed frame is not taken for the handshake ack; from then
                        // on every ack is forwarded as RelayEvent.AckReceived.
                        if (pendingAuth != null) {
                            // A successful auth resets URL rotation and backoff; scheduleReconnect
                            // shows where the next attempt then starts.
                            attempt = 0
                            android.util.Log.w("RelayConnection", "ws Connected (authed)")
                            // Set before flushing. A sender racing this ack either waits for
                            // outboundLock or finds the queue non-empty and appends, so its frame
                            // still goes out after the frames queued earlier.
                            _state.value = ConnectionState.Connected
                            // Wakes the connect() call that is suspended on auth.await().
                            pendingAuth?.complete(Result.success(Unit))
                            pendingAuth = null
                            // Sends the frames queued while offline or authenticating, oldest
                            // first.
                            flushOutbound()
                        } else {
                            // Post-auth ack.
                            scope.launch { emitAckReceived() }
                        }
                    }
                    "deliver_message" -> {
                        try {
                            // Envelopes are fully decoded here, so a bad payload is logged and
                            // dropped before it reaches subscribers.
                            val envelope = json.decodeFromJsonElement<Envelope>(frame.payload)
                            // emit may suspend on the unbuffered envelope flow until subscribers
                            // take the value; launching keeps that wait off the socket thread.
                            scope.launch { _incomingEnvelopes.emit(envelope) }
                        } catch (e: Exception) {
                            android.util.Log.w(
                                "RelayConnection",
                                "ws rx DELIVER_MESSAGE decode failed: ${e.message}",
                            )
                        }
                    }
                    "register_channel_handle_ack" -> {
                        try {
                            val wire = json.decodeFromJsonElement<RegisterChannelHandleAckWire>(frame.payload)
                            // The emitter is built from this connection and the decoded wire
                            // object, then invoked. A decode failure is logged and the frame is
                            // dropped.
                            scope.launch { EmitRegisterChannelHandleAckReceived(this@RelayConnection, wire)() }
                        } catch (e: Exception) {
                            android.util.Log.w("RelayConnection", "Malformed RegisterChannelHandleAck dropped: ${e.message}")
                        }
                    }
                    "handle_error" -> {
                        try {
                            val wire = json.decodeFromJsonElement<HandleErrorWire>(frame.payload)
                            scope.launch { EmitHandleErrorReceived(this@RelayConnection, wire)() }
                        } catch (e: Exception) {
                            android.util.Log.w("RelayConnection", "Malformed HandleError dropped: ${e.message}")
                        }
                    }
                    "lookup_channel_handle_result" -> {
                        try {
                            val wire = json.decodeFromJsonElement<LookupChannelHandleResultWire>(frame.payload)
                            scope.launch { EmitLookupChannelHandleResultReceived(this@RelayConnection, wire)() }
                        } catch (e: Exception) {
                            android.util.Log.w("RelayConnection", "Malformed LookupChannelHandleResult dropped: ${e.message}")
                        }
                    }
                    "turn_credentials_result" -> {
                        try {
                            val wire = json.decodeFromJsonElement<TurnCredentialsResultWire>(frame.payload)
                            scope.launch { EmitTurnCredentialsResultReceived(this@RelayConnection, wire)() }
                        } catch (e: Exception) {
                            android.util.Log.w("RelayConnection", "Malformed TurnCredentialsResult dropped: ${e.message}")
                        }
                    }
                    "sfu_participant_joined" -> {
                        // Parsed by hand, without a protocol class. If the payload is not an
                        // object, or callId is missing or not a primitive, onMessage returns and
                        // the frame is dropped.
                        val callId = try { (frame.payload.jsonObject["callId"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        // pubkey is required in the same way as callId.
                        val pubkey = try { (frame.payload.jsonObject["pubkey"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        // The SSRC fields are optional: a missing, non-primitive or non-numeric
                        // value becomes 0.
                        val ssrcAudio = try { ((frame.payload.jsonObject["ssrcAudio"] as? JsonPrimitive)?.long) ?: 0L } catch (_: Exception) { 0L }
                        val ssrcVideo = try { ((frame.payload.jsonObject["ssrcVideo"] as? JsonPrimitive)?.long) ?: 0L } catch (_: Exception) { 0L }
                        // All four values go to emitSfuParticipantJoined, where an SSRC of 0 can
                        // mean the field was absent.
                        scope.launch { emitSfuParticipantJoined(callId, pubkey, ssrcAudio, ssrcVideo) }
                    }
                    "sfu_participant_left" -> {
                        // Same required-field rule as sfu_participant_joined: callId and pubkey
                        // must both be present as primitives, or the frame is dropped.
                        val callId = try { (frame.payload.jsonObject["callId"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        val pubkey = try { (frame.payload.jsonObject["pubkey"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        scope.launch { emitSfuParticipantLeft(callId, pubkey) }
                    }
                    "sfu_answer" -> {
                        // sfu_answer needs both callId and sdp; if either is missing, the frame is
                        // dropped.
                        val callId = try { (frame.payload.jsonObject["callId"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        val sdp = try { (frame.payload.jsonObject["sdp"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        scope.launch { emitSfuAnswer(callId, sdp) }
                    }
                    "sfu_error" -> {
                        // sfu_error needs callId and reason. A missing reason drops the frame
                        // rather than reporting an empty one.
                        val callId = try { (frame.payload.jsonObject["callId"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        val reason = try { (frame.payload.jsonObject["reason"] as? JsonPrimitive)?.content } catch (_: Exception) { null } ?: return
                        scope.launch { emitSfuError(callId, reason) }
                    }
                    "error" -> {
                        // An error payload that doesn't decode is not dropped. It is turned into
                        // an ErrorPayload that holds the raw payload text, so the branches below
                        // still run.
                        val err = try {
                            json.decodeFromJsonElement<ErrorPayload>(frame.payload)
                        } catch (e: Exception) {
                            ErrorPayload("", frame.payload.toString())
                        }
                        // Relay may surface this as {"reason":"device_revoked"} or {"message":"device_revoked"}.
                        if (err.message == "device_revoked" || err.reason == "device_revoked") {
                            // Raised in addition to, not instead of, the auth-failure or
                            // error-forwarding branch below.
                            scope.launch { EmitOwnDeviceRevoked(this@RelayConnection)() }
                        }
                        // During a handshake, any error frame fails the pending connect().
                        // pendingAuth is left set here and is cleared by connect() once its await
                        // returns.
                        if (pendingAuth != null) {
                            // Prefers reason and falls back to message when reason is empty. For
                            // example, a message of device_revoked with an empty reason yields
                            // Failed("device_revoked").
                            val msg = err.reason.ifEmpty { err.message }
                            _state.value = ConnectionState.Failed(msg)
                            pendingAuth?.complete(Result.failure(Exception(msg)))
                        } else {
                            // Non-auth error: forward the already-parsed payload.
                            scope.launch { emitErrorReceived(err) }
                        }
                    }
                    "prekey_bundle" -> {
                        try {
                            // The decoded value is handed to its emit helper in a launched
                            // coroutine. This case and the ones below share that shape and differ
                            // only in wire type and target helper.
                            val resp = json.decodeFromJsonElement<PreKeyBundleResponse>(frame.payload)
                            scope.launch { emitPreKeyBundleReceived(resp) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed PreKeyBundleResponse dropped: ${e.message}") }
                    }
                    // Each frame type gets its own RelayEvent so frames can't collide under one
                    // generic sealed variant.
                    "lookup_result" -> {
                        try {
                            val r = json.decodeFromJsonElement<LookupResult>(frame.payload)
                            scope.launch { emitLookupResultReceived(r) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed LookupResult dropped: ${e.message}") }
                    }
                    "lookup_by_pubkey_result" -> {
                        try {
                            // Decoded with the same LookupResult class as lookup_result, but sent
                            // to its own emit helper. A decode failure here is dropped without a
                            // log line.
                            val r = json.decodeFromJsonElement<LookupResult>(frame.payload)
                            scope.launch { emitPubKeyLookupResultReceived(r) }
                        } catch (_: Exception) {}
                    }
                    "device_list" -> {
                        try {
                            // A decode failure in this case is swallowed without logging, as in
                            // the device_revoked, send_ack, pairing_peer_joined and
                            // pairing_deliver cases.
                            val w = json.decodeFromJsonElement<DeviceListResultWire>(frame.payload)
                            scope.launch { emitDeviceListReceived(w) }
                        } catch (_: Exception) {}
                    }
                    "device_revoked" -> {
                        try {
                            val w = json.decodeFromJsonElement<DeviceRevokedWire>(frame.payload)
                            scope.launch { emitDeviceRevokedReceived(w) }
                        } catch (_: Exception) {}
                    }
                    "send_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<SendAckWire>(frame.payload)
                            // Relay send_ack frames reach subscribers only through emitSendAck.
                            // The Boolean that sendEnvelope returns reports only local acceptance
                            // or queueing.
                            scope.launch { emitSendAck(w) }
                        } catch (_: Exception) {}
                    }
                    "invite_claimed" -> {
                        try {
                            // invite_claimed frames decode as ClaimReceiptWire; failures are
                            // logged and dropped.
                            val w = json.decodeFromJsonElement<ClaimReceiptWire>(frame.payload)
                            scope.launch { emitClaimReceiptReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ClaimReceipt dropped: ${e.message}") }
                    }
                    "pairing_peer_joined" -> {
                        try {
                            val j = json.decodeFromJsonElement<PairingPeerJoined>(frame.payload)
                            scope.launch { emitPairingPeerJoinedReceived(j) }
                        } catch (_: Exception) {}
                    }
                    "pairing_deliver" -> {
                        try {
                            val d = json.decodeFromJsonElement<PairingDeliver>(frame.payload)
                            // A basic Base64 decoder is handed on together with the frame. It is
                            // the counterpart of the basic encoder that sendPairingRelay uses for
                            // the outgoing nonce and ciphertext.
                            val enc = Base64.getDecoder()
                            scope.launch { emitPairingDeliverReceived(enc, d) }
                        } catch (_: Exception) {}
                    }
                    "media_upload_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<MediaUploadAckWire>(frame.payload)
                            scope.launch { emitMediaUploadAckReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed MediaUploadAck dropped: ${e.message}") }
                    }
                    "media_blob" -> {
                        try {
                            // A media blob is decoded as one MediaBlobWire; failures are logged
                            // and dropped like the other media replies.
                            val w = json.decodeFromJsonElement<MediaBlobWire>(frame.payload)
                            scope.launch { emitMediaBlobReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed MediaBlob dropped: ${e.message}") }
                    }
                    "media_error" -> {
                        try {
                            val w = json.decodeFromJsonElement<MediaErrorWire>(frame.payload)
                            scope.launch { emitMediaErrorReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed MediaError dropped: ${e.message}") }
                    }
                    "group_state_snapshot" -> {
                        try {
                            // Group snapshots are decoded here and passed on as they are; nothing
                            // in this class verifies them.
                            val w = json.decodeFromJsonElement<GroupStateSnapshotWire>(frame.payload)
                            scope.launch { emitGroupStateSnapshotReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed GroupStateSnapshot dropped: ${e.message}") }
                    }
                    "group_state_publish_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<GroupStatePublishAckWire>(frame.payload)
                            scope.launch { emitGroupStatePublishAckReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed GroupStatePublishAck dropped: ${e.message}") }
                    }
                    "group_deleted" -> {
                        try {
                            val w = json.decodeFromJsonElement<DeletedWire>(frame.payload)
                            // group_deleted and group_delete_ack decode as DeletedWire and
                            // DeleteAckWire, the same types the channel_deleted and
                            // channel_delete_ack cases use. Only the frame type tells a group
                            // apart from a channel.
                            scope.launch { EmitGroupDeletedReceived(this@RelayConnection, w)() }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed GroupDeleted dropped: ${e.message}") }
                    }
                    "group_delete_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<DeleteAckWire>(frame.payload)
                            scope.launch { EmitGroupDeleteAckReceived(this@RelayConnection, w)() }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed GroupDeleteAck dropped: ${e.message}") }
                    }
                    "group_error" -> {
                        try {
                            val w = json.decodeFromJsonElement<GroupErrorWire>(frame.payload)
                            scope.launch { emitGroupErrorReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed GroupError dropped: ${e.message}") }
                    }
                    "channel_state_snapshot" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelStateSnapshotWire>(frame.payload)
                            scope.launch { emitChannelStateSnapshotReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelStateSnapshot dropped: ${e.message}") }
                    }
                    "channel_state_publish_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelStatePublishAckWire>(frame.payload)
                            scope.launch { emitChannelStatePublishAckReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelStatePublishAck dropped: ${e.message}") }
                    }
                    "channel_deleted" -> {
                        try {
                            val w = json.decodeFromJsonElement<DeletedWire>(frame.payload)
                            scope.launch { EmitChannelDeletedReceived(this@RelayConnection, w)() }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelDeleted dropped: ${e.message}") }
                    }
                    "channel_delete_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<DeleteAckWire>(frame.payload)
                            scope.launch { EmitChannelDeleteAckReceived(this@RelayConnection, w)() }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelDeleteAck dropped: ${e.message}") }
                    }
                    "channel_error" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelErrorWire>(frame.payload)
                            // Channel errors are routed to emitChannelError, separate from the
                            // generic error branch above, so they never touch pendingAuth.
                            scope.launch { emitChannelError(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelError dropped: ${e.message}") }
                    }
                    "channel_post_publish_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelPostPublishAckWire>(frame.payload)
                            scope.launch { emitChannelPostPublishAckReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelPostPublishAck dropped: ${e.message}") }
                    }
                    "channel_posts_page" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelPostsPageWire>(frame.payload)
                            scope.launch { emitChannelPostsPageReceived(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelPostsPage dropped: ${e.message}") }
                    }
                    "channel_post_notify" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelPostNotifyWire>(frame.payload)
                            scope.launch { emitChannelPostNotify(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelPostNotify dropped: ${e.message}") }
                    }
                    "channel_comment_publish_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelCommentPublishAckWire>(frame.payload)
                            scope.launch { emitChannelCommentPublishAck(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelCommentPublishAck dropped: ${e.message}") }
                    }
                    "channel_comments_page" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelCommentsPageWire>(frame.payload)
                            scope.launch { emitChannelCommentsPage(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelCommentsPage dropped: ${e.message}") }
                    }
                    "channel_subscribe_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelSubscribeAckWire>(frame.payload)
                            scope.launch { emitChannelSubscribeAck(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelSubscribeAck dropped: ${e.message}") }
                    }
                    "channel_unsubscribe_ack" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelUnsubscribeAckWire>(frame.payload)
                            scope.launch { emitChannelUnsubscribeAck(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelUnsubscribeAck dropped: ${e.message}") }
                    }
                    "channel_subs_list" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelSubsListWire>(frame.payload)
                            scope.launch { emitChannelSubsList(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelSubsList dropped: ${e.message}") }
                    }
                    "channel_subs_count_result" -> {
                        try {
                            val w = json.decodeFromJsonElement<ChannelSubsCountResultWire>(frame.payload)
                            scope.launch { emitChannelSubsCount(w) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed ChannelSubsCountResult dropped: ${e.message}") }
                    }
                    "backup_ack" -> {
                        try {
                            // Backup frames use classes from the model package rather than the
                            // protocol package. Failures are logged and dropped like the other
                            // typed replies.
                            val b = json.decodeFromJsonElement<com.jalrivan.app.model.BackupAckFrame>(frame.payload)
                            scope.launch { emitBackupAckReceived(b) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed BackupAck dropped: ${e.message}") }
                    }
                    "backup_blob" -> {
                        try {
                            val b = json.decodeFromJsonElement<com.jalrivan.app.model.BackupBlobFrame>(frame.payload)
                            scope.launch { emitBackupBlobReceived(b) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed BackupBlob dropped: ${e.message}") }
                    }
                    "backup_error" -> {
                        try {
                            val b = json.decodeFromJsonElement<com.jalrivan.app.model.BackupErrorFrame>(frame.payload)
                            scope.launch { emitBackupErrorReceived(b) }
                        } catch (e: Exception) { android.util.Log.w("RelayConnection", "Malformed BackupError dropped: ${e.message}") }
                    }
                    else -> Unit
                }
            }

            // Called when the connection, the upgrade or a read or write fails.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                val msg = t.message ?: "connection failed"
                android.util.Log.w("RelayConnection", "ws onFailure: $msg")
                // Failed carries the throwable's message, or a fixed fallback when the message is
                // null.
                _state.value = ConnectionState.Failed(msg)
                // Fails a pending connect(). After auth the deferred is already null, and this
                // line does nothing.
                pendingAuth?.complete(Result.failure(t))
                // Then schedules the next attempt, unless disconnect() has already run.
                scheduleReconnect()
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Echoing the peer's close code completes the close handshake, after which OkHttp
                // calls onClosed.
                ws.close(code, reason)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                android.util.Log.w("RelayConnection", "ws onClosed code=$code reason=$reason")
                // A socket that has since been replaced or dropped leaves the current state alone.
                if (ws !== webSocket) return
                // A Failed state, for example from an auth error frame followed by the relay
                // closing, is kept so observers can still read the reason.
                if (_state.value !is ConnectionState.Failed) {
                    _state.value = ConnectionState.Disconnected
                }
                // A normal close of the current socket also leads to a reconnect while
                // shouldReconnect is set.
                scheduleReconnect()
            }
        })

        // Suspend until the relay's `ack` (Connected), failure, or disconnect().
        val result = auth.await()
        // After a failed handshake the field would otherwise stay set. Clearing it means later
        // acks are forwarded as events, and later errors no longer fail a finished connect().
        pendingAuth = null
        // Failures are only logged. Callers learn the outcome from state, not from an exception.
        result.exceptionOrNull()?.let {
            // Caller observes [state]; no rethrow.
            android.util.Log.w("RelayConnection", "connect failed: ${it.message}")
        }
    }

    /** Sends a send_message envelope. Returns true if queued, otherwise whether the socket accepted it. */
    @Suppress("ReturnCount")
    open suspend fun sendEnvelope(envelope: Envelope): Boolean {
        // The Envelope becomes the payload of a send_message frame.
        val payload = json.encodeToJsonElement(Envelope.serializer(), envelope)
        val text = json.encodeToString(
            WireFrame.serializer(),
            WireFrame("send_message", payload),
        )
        // Returns true when the frame was queued, including while disconnected. A false means the
        // live socket refused the frame, which is then neither sent nor queued.
        return writeOrQueue(text)
    }

    /**
     * Send [text] if Connected and the FIFO is empty — otherwise append to [outbound]
     * (flushOutbound drains it FIFO on the next ack). Queued until reconnect. Drops
     * the oldest entry only when [outbound] exceeds [MAX_OUTBOUND]. Returns true when
     * queued, otherwise the result of [WebSocket.send]. [outboundLock] makes the
     * is-Connected check + queue/send atomic so a caller can't slip past the queue
     * and reorder a frame ahead of queued ones.
     */
    private fun writeOrQueue(text: String): Boolean = synchronized(outboundLock) {
        // Read under the lock, so the socket checked here is the one used for the send.
        val ws = webSocket
        // A direct send needs all three conditions: Connected, a socket, and an empty queue. If
        // one frame is still queued after a refused flush, every new frame appends behind it.
        if (_state.value is ConnectionState.Connected && ws != null && outbound.isEmpty()) {
            // OkHttp's send returns false when the socket is closing or closed, or when its
            // outgoing buffer is full. That false is returned as it is.
            ws.send(text)
        } else {
            outbound.addLast(text)
            // Example: with 500 frames queued, one more makes the size 501. That exceeds the cap,
            // so the oldest frame is removed, leaving 500, and the caller still gets true.
            if (outbound.size > MAX_OUTBOUND) outbound.removeFirst()
            // true here means held for the next flush, not delivered.
            true
        }
    }

    /** Drains queued outbound frames while connected (called on each auth ack). */
    private fun flushOutbound() {
        // Uses the same lock as writeOrQueue, so no frame can be sent directly between two queued
        // frames.
        synchronized(outboundLock) {
            // Without a socket, the queue is left for the next auth ack.
            val ws = webSocket ?: return
            while (outbound.isNotEmpty()) {
                // Peeks rather than removes, so a refused frame stays at the head.
                val ok = ws.send(outbound.first())
                // On refusal, the remaining frames stay queued in order. They go out only on the
                // next flush, which runs on the next auth ack.
                if (!ok) break
                outbound.removeFirst()
            }
        }
    }

    /** Closes the socket and stops reconnecting. */
    fun disconnect() {
        // Cleared first, so the close below, and any onFailure it triggers, does not schedule a
        // reconnect.
        shouldReconnect = false
        // Lets a connect() suspended on its await return. That call logs the cancellation instead
        // of throwing.
        pendingAuth?.complete(Result.failure(CancellationException("disconnected")))
        pendingAuth = null
        webSocket?.close(1000, "user disconnect")
        // With the field null, the closed socket's onClosed fails the identity check and leaves
        // the state alone.
        webSocket = null
        // Queued frames are discarded, not kept for the next connect().
        synchronized(outboundLock) { outbound.clear() }
        // The state is set last, after the socket and the queue have been cleared.
        _state.value = ConnectionState.Disconnected
    }

    // ---- Server-protocol-mailbox outbound (JSON WireFrame, same socket as send_message) ----

    private fun sendFrame(type: String, payload: JsonElement): Boolean {
        // Every outbound request below passes through here, so all of them share writeOrQueue's
        // queueing, cap and return rules.
        val text = json.encodeToString(WireFrame.serializer(), WireFrame(type, payload))
        return writeOrQueue(text)
    }

    fun sendRegisterUser(record: UserRecord) {
        // The Boolean from sendFrame is discarded, so callers of this function cannot tell a
        // queued frame from a refused one.
        sendFrame("register_user", json.encodeToJsonElement(UserRecord.serializer(), record))
    }

    fun sendLookupUser(username: String) {
        // The username is wrapped in a LookupRequest and sent as a lookup_user frame.
        sendFrame("lookup_user", json.encodeToJsonElement(LookupRequest.serializer(), LookupRequest(username)))
    }

    fun sendLookupByPubKey(pubKey: String) {
        // Plain {"pub_key":"<b64>"} — no Serializable type needed.
        sendFrame("lookup_by_pubkey", buildJsonObject { put("pub_key", JsonPrimitive(pubKey)) })
    }

    fun sendPairingBegin(sessionId: String) {
        // pairing_begin, pairing_join and pairing_cancel carry only the session id.
        sendFrame("pairing_begin", json.encodeToJsonElement(PairingBegin.serializer(), PairingBegin(sessionId)))
    }

    fun sendPairingJoin(sessionId: String) {
        sendFrame("pairing_join", json.encodeToJsonElement(PairingJoin.serializer(), PairingJoin(sessionId)))
    }

    /** Standard Base64 nonce+ciphertext on the wire. */
    fun sendPairingRelay(sessionId: String, nonce: ByteArray, ciphertext: ByteArray) {
        // Basic Base64 with padding, unlike the unpadded encoder that sendMediaUpload uses.
        val b64 = Base64.getEncoder()
        val frame = PairingRelayFrame(
            sessionId,
            b64.encodeToString(nonce),
            b64.encodeToString(ciphertext),
        )
        // Nonce and ciphertext travel as two separate Base64 strings beside the session id; their
        // lengths are not checked here.
        sendFrame("pairing_relay", json.encodeToJsonElement(PairingRelayFrame.serializer(), frame))
    }

    fun sendPairingCancel(sessionId: String) {
        sendFrame("pairing_cancel", json.encodeToJsonElement(PairingCancel.serializer(), PairingCancel(sessionId)))
    }

    /** Owner-signed prekey bundle publish (`publish_prekeys`). */
    fun publishPreKeys(publication: PreKeyBundlePublication): Boolean =
        sendFrame("publish_prekeys", json.encodeToJsonElement(PreKeyBundlePublication.serializer(), publication))

    /** Account self-delete request (`delete_account`). */
    fun deleteAccount(): Boolean = sendFrame("delete_account", JsonObject(emptyMap()))

    /** Requests the remote node's prekey bundle; the reply arrives as a `prekey_bundle` frame. */
    open fun fetchPreKeyBundle(remotePubKey: String, device: String? = null): Boolean =
        sendFrame("fetch_prekeys", json.encodeToJsonElement(FetchPreKeysRequest.serializer(), FetchPreKeysRequest(remotePubKey, device)))

    /** Publishes/updates our own signed device list (`publish_device_list`). */
    fun publishDeviceList(record: DeviceListRecordWire): Boolean =
        sendFrame("publish_device_list", json.encodeToJsonElement(DeviceListRecordWire.serializer(), record))

    /** Requests a pubkey's signed device list (`fetch_device_list`); the reply arrives as a `device_list` frame. */
    open fun fetchDeviceList(pubkey: String): Boolean =
        sendFrame("fetch_device_list", json.encodeToJsonElement(FetchDeviceListWire.serializer(), FetchDeviceListWire(pubkey)))

    /** Transmits a pre-built [SendMessageWire] (`send_message`). Returns false unless Connected. */
    open fun sendSendMessage(sm: SendMessageWire): Boolean {
        // This guard makes the function refuse rather than queue while offline. Once Connected, it
        // still goes through writeOrQueue, so it returns true without sending if older frames are
        // still queued.
        if (_state.value !is ConnectionState.Connected) return false
        return sendFrame("send_message", json.encodeToJsonElement(SendMessageWire.serializer(), sm))
    }

    // Publishing, claiming and cancelling invites each return sendFrame's Boolean.
    fun publishInvite(desc: InviteDescriptorWire): Boolean =
        sendFrame("publish_invite", json.encodeToJsonElement(PublishInviteRequest.serializer(), PublishInviteRequest(desc)))

    // The invite id is passed on as given, together with the claimer's public key.
    fun claimInvite(inviteIdB64Url: String, claimerPub: String): Boolean =
        sendFrame("claim_invite", json.encodeToJsonElement(ClaimInviteRequest.serializer(), ClaimInviteRequest(inviteIdB64Url, claimerPub)))

    fun cancelInvite(inviteIdB64Url: String): Boolean =
        sendFrame("cancel_invite", json.encodeToJsonElement(CancelInviteRequest.serializer(), CancelInviteRequest(inviteIdB64Url)))

    /** Publishes a revocation (`publish_revocation`). */
    fun publishRevocation(req: PublishRevocationRequest): Boolean =
        sendFrame("publish_revocation", json.encodeToJsonElement(PublishRevocationRequest.serializer(), req))

    /** Withdraws a published revocation (`unpublish_revocation`). */
    fun unpublishRevocation(req: UnpublishRevocationRequest): Boolean =
        sendFrame("unpublish_revocation", json.encodeToJsonElement(UnpublishRevocationRequest.serializer(), req))

    /** Recovery backup upload (`backup_upload`). */
    fun sendBackupUpload(tsMs: Long, blobB64: String, sigB64: String) {
        // The timestamp, the Base64 blob and the signature are passed through unchanged, and the
        // return value is discarded.
        val frame = com.jalrivan.app.model.BackupUploadFrame(tsMs, blobB64, sigB64)
        sendFrame("backup_upload", json.encodeToJsonElement(com.jalrivan.app.model.BackupUploadFrame.serializer(), frame))
    }

    /** Recovery backup fetch (`backup_fetch`). */
    fun sendBackupFetch(tsMs: Long, sigB64: String) {
        // A backup fetch is identified only by its timestamp and signature.
        val frame = com.jalrivan.app.model.BackupFetchFrame(tsMs, sigB64)
        sendFrame("backup_fetch", json.encodeToJsonElement(com.jalrivan.app.model.BackupFetchFrame.serializer(), frame))
    }

    // ---- Push token registration ----

    /** Registers a push token for this device (`register_push_token`). */
    open fun sendRegisterPushToken(token: String, platform: String, deviceTag: String): Boolean =
        sendFrame("register_push_token", json.encodeToJsonElement(
            RegisterPushTokenWire.serializer(),
            RegisterPushTokenWire(token, platform, deviceTag),
        ))

    /** Unregisters the push token for this device (`unregister_push_token`). */
    open fun sendUnregisterPushToken(deviceTag: String): Boolean =
        sendFrame("unregister_push_token", json.encodeToJsonElement(
            UnregisterPushTokenWire.serializer(),
            UnregisterPushTokenWire(deviceTag),
        ))

    // ---- Mailbox ACK ----

    /** Acknowledges a delivered envelope (`envelope_ack`). */
    open fun sendEnvelopeAck(envelopeId: String, from: String? = null): Boolean =
        sendFrame("envelope_ack", json.encodeToJsonElement(EnvelopeAckWire.serializer(), EnvelopeAckWire(envelopeId, from)))

    // ---- Encrypted media ----

    /** Uploads an encrypted media blob (`media_upload`); ciphertext goes out as unpadded Base64. */
    open fun sendMediaUpload(mediaId: String, ciphertext: ByteArray, sizeBytes: Long, sig: String): Boolean {
        // The ciphertext is encoded without padding. sizeBytes is sent as given and is not derived
        // from ciphertext.size here.
        val b64 = Base64.getEncoder().withoutPadding().encodeToString(ciphertext)
        return sendFrame("media_upload", json.encodeToJsonElement(MediaUploadWire.serializer(),
            MediaUploadWire(mediaId, b64, sizeBytes, sig)))
    }

    /** Fetches an encrypted media blob (`media_fetch`). */
    open fun sendMediaFetch(mediaId: String, sig: String, ts: Long): Boolean =
        sendFrame("media_fetch", json.encodeToJsonElement(MediaFetchWire.serializer(),
            MediaFetchWire(mediaId, sig, ts)))

    // ---- Groups ----

    /** Publishes a signed group snapshot (`group_state_publish`). */
    @Suppress("ReturnCount")
    open suspend fun sendGroupStatePublish(groupId: String, snapshotJson: String, sigB64: String): Boolean {
        // Declared suspend but does no suspending work. It encodes the request and calls
        // writeOrQueue synchronously, returning its Boolean; the same holds for the group and
        // channel senders below.
        return sendFrame("group_state_publish", json.encodeToJsonElement(GroupStatePublishWire.serializer(),
            GroupStatePublishWire(groupId, snapshotJson, sigB64)))
    }

    /** Requests a group snapshot (`group_state_fetch`). */
    open suspend fun sendGroupStateFetch(groupId: String): Boolean {
        // Carries only the group id; inbound group_state_snapshot frames are handled in the
        // dispatcher above.
        return sendFrame("group_state_fetch", json.encodeToJsonElement(GroupStateFetchWire.serializer(),
            GroupStateFetchWire(groupId)))
    }

    /** Publishes a signed channel snapshot (`channel_state_publish`). */
    open suspend fun sendChannelStatePublish(channelId: String, snapshotJson: String, sigB64: String): Boolean {
        // The snapshot JSON and its Base64 signature are sent as strings, unparsed and unverified
        // here.
        return sendFrame("channel_state_publish", json.encodeToJsonElement(ChannelStatePublishWire.serializer(),
            ChannelStatePublishWire(channelId, snapshotJson, sigB64)))
    }

    /** Requests a channel snapshot (`channel_state_fetch`). */
    open suspend fun sendChannelStateFetch(channelId: String): Boolean {
        return sendFrame("channel_state_fetch", json.encodeToJsonElement(ChannelStateFetchWire.serializer(),
            ChannelStateFetchWire(channelId)))
    }

    /** Publishes a channel post (`channel_post_publish`). */
    open suspend fun sendChannelPostPublish(channelId: String, postJson: String): Boolean {
        return sendFrame("channel_post_publish", json.encodeToJsonElement(ChannelPostPublishWire.serializer(),
            ChannelPostPublishWire(channelId, postJson)))
    }

    open suspend fun sendChannelPostsFetch(channelId: String, sinceMs: Long, limit: Int): Boolean {
        // sinceMs and limit are forwarded without any range check.
        return sendFrame("channel_posts_fetch", json.encodeToJsonElement(ChannelPostsFetchWire.serializer(),
            ChannelPostsFetchWire(channelId, sinceMs, limit)))
    }

    open suspend fun sendChannelCommentPublish(channelId: String, commentJson: String): Boolean {
        // The comment is sent as a JSON string inside the wire object, not as a nested object.
        return sendFrame("channel_comment_publish", json.encodeToJsonElement(ChannelCommentPublishWire.serializer(),
            ChannelCommentPublishWire(channelId, commentJson)))
    }

    open suspend fun sendChannelCommentsFetch(channelId: String, parentPostId: String, sinceMs: Long, limit: Int): Boolean {
        // Paging works like sendChannelPostsFetch, scoped to one parent post id.
        return sendFrame("channel_comments_fetch", json.encodeToJsonElement(ChannelCommentsFetchWire.serializer(),
            ChannelCommentsFetchWire(channelId, parentPostId, sinceMs, limit)))
    }

    open suspend fun sendChannelSubscribe(channelId: String): Boolean {
        // Subscribe, unsubscribe, subscriber-list fetch and count each carry only the channel id.
        return sendFrame("channel_subscribe", json.encodeToJsonElement(ChannelSubscribeWire.serializer(),
            ChannelSubscribeWire(channelId)))
    }

    open suspend fun sendChannelSubsFetch(channelId: String): Boolean {
        return sendFrame("channel_subs_fetch", json.encodeToJsonElement(ChannelSubsFetchWire.serializer(),
            ChannelSubsFetchWire(channelId)))
    }

    open suspend fun sendChannelSubsCount(channelId: String): Boolean {
        return sendFrame("channel_subs_count", json.encodeToJsonElement(ChannelSubsCountWire.serializer(),
            ChannelSubsCountWire(channelId)))
    }

    /** Deletes a group (`group_delete`). */
    open suspend fun sendGroupDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean {
        // Shares DeleteWire with sendChannelDelete; only the frame type separates a group delete
        // from a channel delete.
        return sendFrame("group_delete", json.encodeToJsonElement(DeleteWire.serializer(),
            DeleteWire(id, deletedAtMs, sigB64)))
    }

    open suspend fun sendChannelDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean {
        return sendFrame("channel_delete", json.encodeToJsonElement(DeleteWire.serializer(),
            DeleteWire(id, deletedAtMs, sigB64)))
    }

    open suspend fun sendChannelUnsubscribe(channelId: String): Boolean {
        return sendFrame("channel_unsubscribe", json.encodeToJsonElement(ChannelUnsubscribeWire.serializer(),
            ChannelUnsubscribeWire(channelId)))
    }

    // ---- Channel handle directory ----

    override suspend fun sendRegisterChannelHandle(record: ChannelHandleRecordWire): Boolean {
        // Implements HandleRelayApi by wrapping the record in RegisterChannelHandleWire.
        return sendFrame("register_channel_handle", json.encodeToJsonElement(RegisterChannelHandleWire.serializer(), RegisterChannelHandleWire(record)))
    }

    override suspend fun sendLookupChannelHandle(handle: String): Boolean {
        // Implements HandleRelayApi; the handle string is sent as given.
        return sendFrame("lookup_channel_handle", json.encodeToJsonElement(LookupChannelHandleWire.serializer(), LookupChannelHandleWire(handle)))
    }

    open suspend fun sendSubscribeByHandle(handle: String): Boolean {
        // Sends the handle string as given, with no local lookup first.
        return sendFrame("subscribe_by_handle", json.encodeToJsonElement(SubscribeByHandleWire.serializer(), SubscribeByHandleWire(handle)))
    }

    // ---- TURN credentials ----

    open suspend fun sendGetTurnCredentials(): Boolean {
        // The request takes no parameters; inbound turn_credentials_result frames are dispatched
        // above.
        return sendFrame("get_turn_credentials", json.encodeToJsonElement(GetTurnCredentialsWire.serializer(), GetTurnCredentialsWire()))
    }

    // ---- SFU forwarder signaling ----

    open suspend fun sendSFUJoin(callId: String, groupId: String, sdp: String): Boolean {
        // SFU frames are built as plain JSON objects with camelCase keys, the same key style the
        // inbound sfu_* cases read.
        val payload = buildJsonObject {
            put("callId", JsonPrimitive(callId))
            put("groupId", JsonPrimitive(groupId))
            put("sdp", JsonPrimitive(sdp))
        }
        return sendFrame("sfu_join", payload)
    }

    open suspend fun sendSFUCandidate(callId: String, sdpMid: String, sdpMLineIndex: Int, candidate: String): Boolean {
        val payload = buildJsonObject {
            put("callId", JsonPrimitive(callId))
            put("sdpMid", JsonPrimitive(sdpMid))
            // sdpMLineIndex goes out as a JSON number; the other fields go out as strings.
            put("sdpMLineIndex", JsonPrimitive(sdpMLineIndex))
            put("candidate", JsonPrimitive(candidate))
        }
        return sendFrame("sfu_candidate", payload)
    }

    open suspend fun sendSFULeave(callId: String): Boolean {
        val payload = buildJsonObject {
            // Leaving needs only the call id.
            put("callId", JsonPrimitive(callId))
        }
        return sendFrame("sfu_leave", payload)
    }

}
