// Stand-in for the JalriVan relay server (not in the project; rebuilt from the client code).
// Live, connection-bound parts: the device-pairing rendezvous (ui/PairingViewModel.kt), TURN credentials
// (calls/TurnCredentialsClient.kt) and the group-call SFU's signalling (calls/GroupCallController.kt).
// There is no media plane: sfu_answer is an SDP answer derived from the offer, with no candidates.
package com.jalrivan.stubs.relay

import java.security.SecureRandom
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

internal class Pairing(val id: String, val initiator: Session, var target: Session? = null) {
    var timeout: ScheduledFuture<*>? = null
}

internal class Participant(val s: Session, val ssrcAudio: Long, val ssrcVideo: Long)
internal class Room(val groupId: String, val members: LinkedHashMap<String, Participant> = LinkedHashMap())

internal class RelayLive(private val r: RelayServer, private val content: RelayContent) {
    private val pairings = HashMap<String, Pairing>()
    private val rooms = HashMap<String, Room>()
    private val random = SecureRandom()
    /** Stands where a DTLS certificate fingerprint goes; nothing terminates DTLS here. */
    private val fingerprint = sha256(r.nodeKey.generatePublicKey().encoded).joinToString(":") { "%02X".format(it) }

    fun handle(s: Session, type: String, p: JsonObject): Boolean {
        when (type) {
            "pairing_begin" -> {
                val id = p.req("session_id")
                when {
                    !id.matches(Regex("^[0-9a-f]{32}$")) -> error(s, "invalid_session_id")
                    id in pairings -> error(s, "already_exists")
                    else -> {
                        val pr = Pairing(id, s)
                        pairings[id] = pr
                        pr.timeout = r.timers.schedule({ synchronized(r.lock) { if (pairings[id] === pr) end(pr, null, "timeout") } }, 5, TimeUnit.MINUTES)
                    }
                }
            }
            "pairing_join" -> {
                val id = p.req("session_id")
                val pr = pairings[id]
                when {
                    pr == null -> error(s, "not_found")
                    pr.target != null || pr.initiator === s -> error(s, "already_exists")
                    else -> {
                        pr.target = s
                        r.send(s, "ack", obj())
                        r.send(pr.initiator, "pairing_peer_joined", obj("session_id" to id))
                    }
                }
            }
            "pairing_relay" -> {
                val id = p.req("session_id")
                val pr = pairings[id] ?: return true.also { error(s, "not_found") }
                val peer = when {
                    s === pr.initiator -> pr.target
                    s === pr.target -> pr.initiator
                    else -> return true.also { error(s, "not_initiator") }
                } ?: return true.also { error(s, "not_found") }
                r.send(peer, "pairing_deliver", obj("session_id" to id, "nonce" to p.req("nonce"), "ciphertext" to p.req("ciphertext")))
                // The target's relay is its signed ack and it disconnects right after: the session is done,
                // and nothing more may reach the source (a late target_gone would override its Confirmed state).
                if (s === pr.target) { pairings.remove(id); pr.timeout?.cancel(false) }
            }
            "pairing_cancel" -> pairings[p.req("session_id")]?.takeIf { s === it.initiator || s === it.target }?.let { end(it, s, "peer_cancelled") }
            "get_turn_credentials" -> {
                // coturn REST-style: username "<expiry>:<pubkey>", password Base64(HMAC-SHA1(secret, username)).
                val user = "${nowS() + TURN_TTL_S}:${s.pub}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(r.turnSecret.utf8, "HmacSHA1")) }.doFinal(user.utf8)
                r.send(s, "turn_credentials_result", obj("turn_url" to r.turnUrl, "username" to user, "password" to b64Std(mac), "ttl_sec" to TURN_TTL_S))
            }
            "sfu_join" -> sfuJoin(s, p)
            "sfu_leave" -> leave(s, p.req("callId"))
            "sfu_candidate" -> Unit // no media plane to hand candidates to
            else -> return false
        }
        return true
    }

    /** A closed socket leaves its pairing sessions and call rooms. */
    fun gone(s: Session) {
        pairings.values.filter { it.initiator === s || it.target === s }
            .forEach { end(it, s, if (it.initiator === s) "initiator_gone" else "target_gone") }
        rooms.filterValues { it.members[s.pub]?.s === s }.keys.forEach { leave(s, it) }
    }

    private fun error(s: Session, reason: String) = r.send(s, "error", obj("reason" to reason))

    private fun end(pr: Pairing, by: Session?, reason: String) {
        pairings.remove(pr.id)
        pr.timeout?.cancel(false)
        listOfNotNull(pr.initiator, pr.target).filter { it !== by }.forEach { error(it, reason) }
    }

    private fun sfuJoin(s: Session, p: JsonObject) {
        val call = p.req("callId")
        val gid = p.req("groupId")
        val sdp = p.req("sdp")
        val group = content.groups[gid]
        val room = rooms[call]
        val reason = when {
            group == null -> "group_not_found"
            group.state.arr("members").none { (it as? JsonObject)?.s("pub_key") == s.pub } -> "not_a_member"
            room != null && room.groupId != gid -> "group_mismatch"
            else -> null
        }
        if (reason != null) return r.send(s, "sfu_error", obj("callId" to call, "reason" to reason))
        val rm = room ?: Room(gid).also { rooms[call] = it }
        rm.members.remove(s.pub)
        val me = Participant(s, ssrc(sdp, "audio"), ssrc(sdp, "video"))
        r.send(s, "sfu_answer", obj("callId" to call, "sdp" to answer(sdp)))
        for ((pub, other) in rm.members) {
            r.send(other.s, "sfu_participant_joined", joined(call, s.pub!!, me))
            r.send(s, "sfu_participant_joined", joined(call, pub, other))
        }
        rm.members[s.pub!!] = me
    }

    private fun joined(call: String, pub: String, m: Participant) =
        obj("callId" to call, "pubkey" to pub, "ssrcAudio" to m.ssrcAudio, "ssrcVideo" to m.ssrcVideo)

    private fun leave(s: Session, call: String) {
        val rm = rooms[call] ?: return
        if (rm.members[s.pub]?.s !== s) return
        rm.members.remove(s.pub)
        rm.members.values.forEach { r.send(it.s, "sfu_participant_left", obj("callId" to call, "pubkey" to s.pub)) }
        if (rm.members.isEmpty()) rooms.remove(call)
    }

    private fun sections(sdp: String): List<List<String>> {
        val out = mutableListOf(mutableListOf<String>())
        for (line in sdp.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            if (line.startsWith("m=")) out += mutableListOf<String>()
            out.last() += line
        }
        return out
    }

    /** First a=ssrc of the offer's [kind] section, 0 when none. */
    private fun ssrc(sdp: String, kind: String): Long = sections(sdp).drop(1).firstOrNull { it[0].startsWith("m=$kind") }
        ?.firstNotNullOfOrNull { Regex("^a=ssrc:(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() } ?: 0

    /** An answer with the offer's m-lines, mids, codecs and extensions, our ICE credentials, directions mirrored. */
    private fun answer(offer: String): String {
        val secs = sections(offer)
        val ufrag = token(6)
        val pwd = token(18)
        val out = mutableListOf("v=0", "o=- ${random.nextLong() ushr 1} 2 IN IP4 127.0.0.1", "s=-", "t=0 0")
        out += secs[0].filter { it.startsWith("a=group:") || it.startsWith("a=msid-semantic") }
        val copied = listOf("a=mid:", "a=extmap:", "a=rtpmap:", "a=fmtp:", "a=rtcp-fb:", "a=rtcp-mux", "a=rtcp-rsize", "a=sctp-port:", "a=max-message-size:")
        val mirror = mapOf("a=sendonly" to "a=recvonly", "a=recvonly" to "a=sendonly", "a=sendrecv" to "a=sendrecv", "a=inactive" to "a=inactive")
        for (sec in secs.drop(1)) {
            out += sec[0].split(" ").toMutableList().also { if (it.size > 1) it[1] = "9" }.joinToString(" ")
            out += listOf("c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=fingerprint:sha-256 $fingerprint", "a=setup:passive")
            out += sec.filter { l -> copied.any { l.startsWith(it) } || l in mirror }.map { mirror[it] ?: it }
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }

    private fun token(bytes: Int) = b64Url(ByteArray(bytes).also { random.nextBytes(it) }).replace('-', 'a').replace('_', 'b')

    private companion object {
        const val TURN_TTL_S = 24 * 3600L
    }
}
