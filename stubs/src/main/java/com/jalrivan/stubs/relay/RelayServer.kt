// Stand-in for the JalriVan relay server (not in the project; rebuilt from the client code in
// network/RelayConnection.kt and the protocol/, model/, network/ packages). One WebSocket endpoint on
// 127.0.0.1, JSON text frames {"type","payload"}, all state in memory.
// This file: transport, auth, sessions, dispatch, users, prekeys, device lists, mailboxes and send
// authorisation, invites, revocations, push tokens, account deletion. Groups, channels, media and
// backups are in RelayContent.kt; pairing, TURN and the SFU rooms in RelayLive.kt.
package com.jalrivan.stubs.relay

import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** One socket; [pub]/[device] are set once its auth frame verifies. */
internal class Session(val conn: WebSocket) {
    var nonce: String? = null
    var nonceAt = 0L
    var pub: String? = null
    var device: String? = null
    val key get() = pub!! to device!!
}

internal class Queued(val env: JsonObject, val expiresAt: Long)
internal class Bundle(val pub: JsonObject, val oneTime: ArrayDeque<JsonElement>)
internal class Invite(val owner: String, val expiry: Long, var claimer: String? = null, var claimedAt: Long = 0)

class RelayServer(
    port: Int = 0,
    internal val turnSecret: String = "jalrivan-dev-turn-secret",
    internal val turnUrl: String = "turn:127.0.0.1:3478?transport=udp",
) {
    internal val lock = Any()
    internal val timers = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "relay-timer").apply { isDaemon = true } }
    internal val nodeKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val nodePub = b64Url(nodeKey.generatePublicKey().encoded)
    private val random = SecureRandom()

    internal val online = HashMap<Pair<String, String>, Session>()
    private val seen = HashMap<String, LinkedHashSet<String>>()
    internal val users = HashMap<String, JsonObject>()
    internal val userByPub = HashMap<String, String>()
    internal val prekeys = HashMap<Pair<String, String>, Bundle>()
    internal val deviceLists = HashMap<String, JsonObject>()
    private val revoked = HashMap<String, MutableSet<String>>()
    internal val mailboxes = HashMap<Pair<String, String>, LinkedHashMap<String, Queued>>()
    private val powSeen = HashMap<String, Long>()
    private val notified = HashSet<String>()
    private val invites = HashMap<String, Invite>()
    private val revocations = HashSet<Pair<String, String>>()
    internal val pushTokens = HashMap<Pair<String, String>, JsonObject>()
    private val content = RelayContent(this)
    private val live = RelayLive(this, content)

    private var startError: Exception? = null
    private val started = CountDownLatch(1)
    private val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(lock) { opened(conn) }
        override fun onMessage(conn: WebSocket, message: String) = synchronized(lock) { received(conn, message) }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) { closed(conn) }
        override fun onError(conn: WebSocket?, ex: Exception) {
            log("socket error: ${ex.message}")
            if (conn == null) { startError = ex; started.countDown() }
        }
        override fun onStart() = started.countDown()
    }.apply { isReuseAddr = true }

    /** The bound port (the real one when constructed with 0). */
    val port: Int get() = ws.port

    /** What the client is given: its default URL has the path /ws (storage/SecureKeyStore.kt). */
    val url: String get() = "ws://127.0.0.1:$port/ws"

    /** Starts listening; returns once the socket is bound. */
    fun start() {
        ws.start()
        started.await()
        startError?.let { throw IllegalStateException("relay failed to start", it) }
    }

    fun stop() {
        ws.stop(1000)
        timers.shutdownNow()
    }

    // ---- transport, auth, dispatch ----

    private fun opened(conn: WebSocket) {
        val s = Session(conn)
        conn.setAttachment(s)
        s.nonce = b64Url(ByteArray(32).also { random.nextBytes(it) })
        s.nonceAt = nowMs()
        send(s, "auth_challenge", obj("nonce" to s.nonce))
    }

    private fun received(conn: WebSocket, text: String) {
        val s = conn.getAttachment<Session>() ?: return
        val f = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = f.s("type") ?: return
        val p = f.o("payload") ?: JsonObject(emptyMap())
        try {
            if (s.pub == null) { if (type == "auth") auth(s, p) } else dispatch(s, type, p)
        } catch (e: Exception) {
            log("dropped $type: $e")
        }
    }

    private fun auth(s: Session, p: JsonObject) {
        val nonce = s.nonce
        s.nonce = null
        val pub = p.s("pubkey")
        val device = p.s("device_id")
        when {
            nonce == null || p.s("nonce") != nonce || nowMs() - s.nonceAt > 60_000 || device == null ||
                !verifySig(pub, nonce.utf8, p.s("sig")) -> return refuse(s, "auth_failed")
            revoked[pub]?.contains(device) == true -> return refuse(s, "device_revoked")
        }
        s.pub = pub
        s.device = device
        online[s.key] = s
        seen.getOrPut(pub!!) { LinkedHashSet() } += device!!
        send(s, "ack", obj())
        // Envelopes queued before the recipient had any known device go to the first one that connects.
        mailboxes.remove(pub to "")?.let { mailboxes.getOrPut(s.key) { LinkedHashMap() }.putAll(it) }
        val box = mailboxes[s.key] ?: return
        box.values.removeIf { it.expiresAt < nowS() }
        box.values.forEach { send(s, "deliver_message", it.env) }
    }

    /** Handshake failure: the client does not close on its own (RelayConnection error branch), so we do. */
    private fun refuse(s: Session, reason: String) {
        send(s, "error", obj("reason" to reason))
        s.conn.close(1008, reason)
    }

    private fun closed(conn: WebSocket) {
        val s = conn.getAttachment<Session>() ?: return
        if (s.pub == null) return
        if (online[s.key] === s) online.remove(s.key)
        live.gone(s)
    }

    private fun dispatch(s: Session, type: String, p: JsonObject) {
        when (type) {
            "register_user" -> registerUser(s, p)
            "lookup_user" -> users[p.req("username").lowercase()].let { send(s, "lookup_result", obj("found" to (it != null), "record" to it)) }
            "lookup_by_pubkey" -> users[userByPub[p.s("pub_key") ?: p.req("pubkey")]]
                .let { send(s, "lookup_by_pubkey_result", obj("found" to (it != null), "record" to it)) }
            "publish_prekeys" -> prekeys[s.key] = Bundle(p, ArrayDeque(p.arr("one_time_prekeys")))
            "fetch_prekeys" -> fetchPrekeys(s, p)
            "publish_device_list" -> publishDeviceList(s, p)
            "fetch_device_list" -> deviceLists[p.req("pubkey")].let { send(s, "device_list", obj("found" to (it != null), "record" to it)) }
            "send_message" -> sendMessage(s, p)
            "envelope_ack" -> envelopeAck(s, p)
            "publish_invite" -> publishInvite(s, p)
            "claim_invite" -> claimInvite(s, p)
            "cancel_invite" -> p.req("invite_id").let { id ->
                if (invites[id]?.owner == s.pub) { invites.remove(id); send(s, "invite_cancelled", obj("invite_id" to id)) }
            }
            "publish_revocation" -> publishRevocation(s, p)
            "unpublish_revocation" -> if (p.s("revoker") == s.pub && revocations.remove(s.pub!! to p.req("sender"))) {
                send(s, "unrevocation_ack", obj("revoker" to s.pub, "sender" to p.s("sender")))
            }
            "register_push_token" -> pushTokens[s.pub!! to p.req("device_tag")] = obj("token" to p.req("token"), "platform" to p.s("platform"))
            "unregister_push_token" -> pushTokens.remove(s.pub!! to p.req("device_tag"))
            "delete_account" -> deleteAccount(s.pub!!)
            else -> if (!content.handle(s, type, p) && !live.handle(s, type, p)) log("unknown frame $type")
        }
    }

    internal fun send(s: Session, type: String, payload: JsonObject) {
        try {
            s.conn.send(obj("type" to type, "payload" to payload).toString())
        } catch (e: Exception) {
            log("send $type failed: ${e.message}")
        }
    }

    /** To every online device of [pub]. */
    internal fun sendTo(pub: String, type: String, payload: JsonObject) =
        online.filterKeys { it.first == pub }.values.forEach { send(it, type, payload) }

    internal fun log(msg: String) = System.err.println("[relay] $msg")

    // ---- users ----

    private fun registerUser(s: Session, p: JsonObject) {
        val u = p.req("username")
        val pub = p.req("pubkey")
        val ts = p.l("ts")
        val diff = p.l("pow_difficulty")?.toInt() ?: 0
        val nonce = p.req("pow_nonce")
        val reason = when {
            !u.matches(Regex("^[a-z0-9_]{3,20}$")) -> "invalid_username"
            pub != s.pub || !verifySig(pub, "$u|$pub|${p.req("x25519_pub")}|$ts|$diff|$nonce".utf8, p.s("sig")) -> "invalid_signature"
            diff < 22 || !ok { powOk(diff, "$u|$pub|$ts".utf8, b64(nonce)) } -> "invalid_pow"
            users[u]?.s("pubkey").let { it != null && it != pub } -> "taken"
            else -> null
        }
        if (reason != null) return send(s, "error", obj("reason" to reason))
        // Re-registration by the owner is idempotent (the client re-sends its cached record on every connect).
        userByPub.put(pub, u)?.takeIf { it != u }?.let { users.remove(it) }
        users[u] = p
        send(s, "ack", obj())
    }

    // ---- prekeys and device lists ----

    private fun fetchPrekeys(s: Session, p: JsonObject) {
        val pub = p.req("pubkey")
        val device = p.s("device_id")
        val b = if (device != null) prekeys[pub to device] else prekeys.entries.firstOrNull { it.key.first == pub }?.value
        send(s, "prekey_bundle", if (b == null) obj("found" to false) else obj(
            "found" to true,
            "identity_pub" to b.pub["identity_pub"],
            "signed_prekey" to b.pub["signed_prekey"],
            "signed_kyber_prekey" to b.pub["signed_kyber_prekey"],
            "one_time_prekey" to b.oneTime.removeFirstOrNull(),
            "remaining_one_time" to b.oneTime.size,
        ))
    }

    private fun deviceIds(rec: JsonObject) = rec.arr("devices").mapNotNull { (it as? JsonObject)?.s("device_id") }.toSet()

    private fun publishDeviceList(s: Session, p: JsonObject) {
        val pub = p.req("pubkey")
        val old = deviceLists[pub]
        if (pub != s.pub || !ok { verifySig(pub, deviceListInput(p), p.s("sig_b64")) } ||
            (old != null && (p.l("version") ?: 0) <= (old.l("version") ?: 0))) return log("device list from ${s.pub} refused")
        deviceLists[pub] = p
        val now = deviceIds(p)
        val rev = revoked.getOrPut(pub) { HashSet() }
        rev.removeAll(now)
        for (d in old?.let { deviceIds(it) - now }.orEmpty()) {
            rev += d
            mailboxes.remove(pub to d)
            prekeys.remove(pub to d)
            online[pub to d]?.let { send(it, "device_revoked", obj("device_id" to d)) }
        }
    }

    /** Listed devices, or, before a list exists, every device that has logged in. */
    private fun devicesOf(pub: String): List<String> =
        (deviceLists[pub]?.let { deviceIds(it) } ?: seen[pub].orEmpty()).filter { revoked[pub]?.contains(it) != true }

    // ---- mailboxes ----

    private fun sendMessage(s: Session, p: JsonObject) {
        // Two shapes: {envelope, pow?, accept_receipt?, invite_claim?, qr_invite?} or the bare envelope.
        val env = p.o("envelope") ?: p
        val id = env.req("id")
        val from = env.req("from")
        val to = env.req("to")
        val reason = when {
            from != s.pub -> "from_mismatch"
            (to to from) in revocations -> "revoked"
            to != from && !authorised(from, to, p) -> "unauthorized"
            else -> null
        }
        if (reason != null) return send(s, "error", obj("reason" to reason, "message" to id))
        val ttl = env.l("ttl")?.takeIf { it > 0 } ?: DEFAULT_TTL_S
        val targets = env.s("to_device")?.let { listOf(it) }
            ?: devicesOf(to).ifEmpty { listOf("") }.filter { to != from || it != s.device }
        targets.forEach { queue(to, it, env, nowS() + ttl) }
        send(s, "send_ack", obj("envelope_id" to id))
    }

    private fun queue(pub: String, device: String, env: JsonObject, expiresAt: Long) {
        mailboxes.getOrPut(pub to device) { LinkedHashMap() }[env.req("id")] = Queued(env, expiresAt)
        online[pub to device]?.let { send(it, "deliver_message", env) }
    }

    /** Exactly as the client builds them: OutboundSender / ChatViewModel / SendMessageUseCase. */
    private fun authorised(from: String, to: String, p: JsonObject): Boolean {
        val pow = p.o("pow")
        val receipt = p.o("accept_receipt")
        val claim = p.o("invite_claim")
        val qr = p.o("qr_invite")
        return ok { pow != null && powValid(from, to, pow) } ||
            ok {
                receipt != null && receipt.s("receiver") == to && receipt.s("sender") == from &&
                    verifySig(to, fixed(from, 32) + be64(receipt.l("issued_at")!!) + "accept".utf8, receipt.s("sig"))
            } ||
            ok {
                claim != null && claim.s("claimer") == from && claim.s("owner") == to &&
                    verifySig(nodePub, claimInput(claim.req("invite_id"), to, from, claim.l("claimed_at")!!), claim.s("node_sig"))
            } ||
            ok {
                val expiry = qr?.l("expiry") ?: 0
                qr != null && qr.s("owner") == to && expiry > nowS() &&
                    verifySig(to, fixed(to, 32) + fixed(qr.s("tid"), 8) + be64(expiry) + "qr_invite".utf8, qr.s("sig"))
            }
    }

    /** PowTokenWire, as HashcashSolver.solve makes it: SHA-256(from32 ‖ to32 ‖ be64 ts ‖ nonce16) with ≥18 leading zero bits, fresh, unused. */
    private fun powValid(from: String, to: String, pow: JsonObject): Boolean {
        val ts = pow.l("ts")!!
        val nonce = fixed(pow.s("nonce"), 16)
        if (pow.s("sender_pub") != from || pow.s("recipient_pub") != to || abs(nowS() - ts) > POW_WINDOW_S) return false
        if (!powOk(18, fixed(from, 32), fixed(to, 32), be64(ts), nonce)) return false
        powSeen.values.removeIf { abs(nowS() - it) > POW_WINDOW_S }
        return powSeen.put("$from|$to|$ts|${b64Url(nonce)}", ts) == null
    }

    private fun envelopeAck(s: Session, p: JsonObject) {
        val id = p.req("envelope_id")
        val env = mailboxes[s.key]?.remove(id)?.env ?: return
        val sender = env.req("from")
        // A chat message (not self-sync, no kind) reached a device: tell the sender once.
        if (sender == env.s("to") || env.s("kind") != null || !notified.add("$sender|$id")) return
        val note = obj(
            "id" to UUID.randomUUID().toString(), "from" to s.pub, "from_device" to s.device, "to" to sender,
            "payload" to b64Std(obj("envelope_id" to id, "to" to s.pub).toString().utf8),
            "ts" to nowS(), "kind" to "delivered_notify",
        )
        devicesOf(sender).ifEmpty { listOf("") }.forEach { queue(sender, it, note, nowS() + DEFAULT_TTL_S) }
    }

    // ---- invites and revocations (crypto/Canonical.kt layouts) ----

    private fun claimInput(id: String, owner: String, claimer: String, at: Long) =
        fixed(id, 16) + fixed(owner, 32) + fixed(claimer, 32) + be64(at) + "claimed".utf8

    private fun publishInvite(s: Session, p: JsonObject) {
        val d = p.o("descriptor")!!
        val id = d.req("invite_id")
        val owner = d.req("owner")
        val expiry = d.l("expiry")!!
        if (owner != s.pub || expiry <= nowS() || invites[id]?.owner.let { it != null && it != owner } ||
            !ok { verifySig(owner, fixed(id, 16) + fixed(owner, 32) + be64(expiry) + "invite".utf8, d.s("sig")) }) {
            return log("invite $id refused")
        }
        invites[id] = Invite(owner, expiry)
        send(s, "invite_published", obj("invite_id" to id))
    }

    private fun claimInvite(s: Session, p: JsonObject) {
        val id = p.req("invite_id")
        val claimer = p.req("claimer")
        val inv = invites[id]
        val reason = when {
            inv == null -> "invite_not_found"
            claimer != s.pub -> "invalid_signature"
            inv.expiry <= nowS() -> "invite_expired"
            inv.claimer != null && inv.claimer != claimer -> "invite_already_claimed"
            else -> null
        }
        if (reason != null) return send(s, "error", obj("reason" to reason))
        if (inv!!.claimer == null) { inv.claimer = claimer; inv.claimedAt = nowS() }
        val sig = signWith(nodeKey, claimInput(id, inv.owner, claimer, inv.claimedAt))
        send(s, "invite_claimed", obj(
            "invite_id" to id, "owner" to inv.owner, "claimer" to claimer, "claimed_at" to inv.claimedAt, "node_sig" to b64Std(sig),
        ))
    }

    private fun publishRevocation(s: Session, p: JsonObject) {
        val sender = p.req("sender")
        if (p.s("revoker") != s.pub || !ok { verifySig(s.pub, fixed(sender, 32) + "revoke".utf8, p.s("sig")) }) {
            return log("revocation from ${s.pub} refused")
        }
        revocations += s.pub!! to sender
        send(s, "revocation_ack", obj("revoker" to s.pub, "sender" to sender))
    }

    // ---- account ----

    private fun deleteAccount(pub: String) {
        userByPub.remove(pub)?.let { users.remove(it) }
        prekeys.keys.removeIf { it.first == pub }
        mailboxes.keys.removeIf { it.first == pub }
        pushTokens.keys.removeIf { it.first == pub }
        deviceLists.remove(pub)
        seen.remove(pub)
        content.dropAccount(pub)
    }

    internal companion object {
        const val DEFAULT_TTL_S = 30L * 24 * 3600
        const val POW_WINDOW_S = 15L * 60

        inline fun ok(check: () -> Boolean): Boolean = try { check() } catch (_: Exception) { false }
    }
}
