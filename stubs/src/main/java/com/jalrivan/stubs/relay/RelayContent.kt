// Stand-in for the JalriVan relay server (not in the project; rebuilt from the client code).
// Stored content: signed group and channel state (groups/GroupStateCodec.kt, channels/ChannelStateCodec.kt),
// channel posts and comments (PostCodec, CommentCodec over CanonicalJson), subscriptions, @handles
// (ChannelHandleClient.kt), media blobs (media/MediaUploader.kt, MediaFetcher.kt) and encrypted
// backups (backup/BackupManager.kt).
package com.jalrivan.stubs.relay

import com.jalrivan.stubs.relay.RelayServer.Companion.ok
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** A signed snapshot exactly as published. */
internal class Signed(val json: String, val sig: String, val state: JsonObject) {
    val creator get() = state.s("created_by_pub_key")
    val version get() = state.l("version") ?: -1
}

/** A signed post or comment JSON string, kept verbatim. */
internal class Item(val json: String, val obj: JsonObject) {
    val version get() = obj.l("version") ?: -1
    val ts get() = obj.l("signed_at_ms") ?: obj.l("created_at_ms") ?: 0
}

internal class RelayContent(private val r: RelayServer) {
    val groups = HashMap<String, Signed>()
    private val channels = HashMap<String, Signed>()
    private val tombstones = HashMap<String, JsonObject>() // "group:<id>" / "channel:<id>" -> deleted payload
    private val posts = HashMap<String, LinkedHashMap<String, Item>>()
    private val comments = HashMap<String, LinkedHashMap<String, Item>>()
    private val subscribers = HashMap<String, LinkedHashSet<String>>()
    private val handles = HashMap<String, JsonObject>()
    private val media = HashMap<String, ByteArray>()
    private val backups = HashMap<String, Pair<Long, ByteArray>>()

    fun handle(s: Session, type: String, p: JsonObject): Boolean {
        when (type) {
            "group_state_publish" -> groupPublish(s, p)
            "group_state_fetch" -> {
                val id = p.req("group_id")
                val g = groups[id]
                tombstones["group:$id"]?.let { r.send(s, "group_deleted", it) }
                    ?: if (g == null) groupError(s, id, "not_found")
                    else r.send(s, "group_state_snapshot", obj("group_id" to id, "snapshot_json" to g.json, "sig_b64" to g.sig))
            }
            "group_delete" -> deleteState(groups, "group", s, p)?.let { groupError(s, p.req("id"), it) }
                ?: r.send(s, "group_delete_ack", obj("id" to p.req("id")))
            "channel_state_publish" -> {
                val id = p.req("channel_id")
                publishState(channels, "channel", "channel_id", id, p, s) { st -> admins(st) }?.let { channelError(s, id, it) }
                    ?: r.send(s, "channel_state_publish_ack", obj("channel_id" to id, "version" to channels.getValue(id).version))
            }
            "channel_state_fetch" -> {
                val id = p.req("channel_id")
                val c = channels[id]
                tombstones["channel:$id"]?.let { r.send(s, "channel_deleted", it) }
                    ?: if (c == null) channelError(s, id, "not_found")
                    else r.send(s, "channel_state_snapshot", obj("channel_id" to id, "snapshot_json" to c.json, "sig_b64" to c.sig))
            }
            "channel_delete" -> channelDelete(s, p)
            "channel_post_publish" -> postPublish(s, p)
            "channel_posts_fetch", "channel_comments_fetch", "channel_subs_fetch", "channel_subs_count" -> channelRead(s, type, p)
            "channel_comment_publish" -> commentPublish(s, p)
            "channel_subscribe" -> subscribe(s, p.req("channel_id"))
            "channel_unsubscribe" -> p.req("channel_id").let { id ->
                subscribers[id]?.remove(s.pub)
                r.send(s, "channel_unsubscribe_ack", obj("channel_id" to id))
            }
            "register_channel_handle" -> registerHandle(s, p.o("record")!!)
            "lookup_channel_handle" -> p.req("handle").let { h ->
                r.send(s, "lookup_channel_handle_result", obj("handle" to h, "found" to (h in handles), "record" to handles[h]))
            }
            "subscribe_by_handle" -> p.req("handle").let { h ->
                handles[h]?.s("channel_id")?.let { subscribe(s, it) }
                    ?: r.send(s, "handle_error", obj("handle" to h, "reason" to "not_found"))
            }
            "media_upload" -> mediaUpload(s, p)
            "media_fetch" -> mediaFetch(s, p)
            "backup_upload" -> backupUpload(s, p)
            "backup_fetch" -> backupFetch(s, p)
            else -> return false
        }
        return true
    }

    private fun groupPublish(s: Session, p: JsonObject) {
        val id = p.req("group_id")
        val err = publishState(groups, "group", "group_id", id, p, s) { st ->
            st.arr("members").mapNotNull { it as? JsonObject }.filter { it.s("role") == "ADMIN" }.mapNotNull { it.s("pub_key") }
        }
        if (err != null) return groupError(s, id, err)
        val g = groups.getValue(id)
        r.send(s, "group_state_publish_ack", obj("group_id" to id, "version" to g.version))
        // GroupOrchestrator.publishAndPersist waits for the snapshot, the PublishAndPersistAck path for the ack.
        r.send(s, "group_state_snapshot", obj("group_id" to id, "snapshot_json" to g.json, "sig_b64" to g.sig))
    }

    private fun channelDelete(s: Session, p: JsonObject) {
        val id = p.req("id")
        deleteState(channels, "channel", s, p)?.let { return channelError(s, id, it) }
        posts.remove(id); comments.remove(id); subscribers.remove(id)
        handles.values.removeIf { it.s("channel_id") == id }
        r.send(s, "channel_delete_ack", obj("id" to id))
    }

    private fun channelRead(s: Session, type: String, p: JsonObject) {
        val id = p.req("channel_id")
        if (channels[id] == null) return channelError(s, id, if ("channel:$id" in tombstones) "deleted" else "not_found")
        val subs = subscribers[id].orEmpty()
        when (type) {
            "channel_posts_fetch" -> page(posts[id]?.values.orEmpty(), p).let { (items, next) ->
                r.send(s, "channel_posts_page", obj("channel_id" to id, "posts" to items, "next_since_ms" to next))
            }
            "channel_comments_fetch" -> {
                val parent = p.req("parent_post_id")
                val (items, next) = page(comments[id]?.values.orEmpty().filter { it.obj.s("parent_post_id") == parent }, p)
                r.send(s, "channel_comments_page", obj("channel_id" to id, "parent_post_id" to parent, "comments" to items, "next_since_ms" to next))
            }
            "channel_subs_fetch" -> r.send(s, "channel_subs_list", obj("channel_id" to id, "subscribers" to subs.toList()))
            else -> r.send(s, "channel_subs_count_result", obj("channel_id" to id, "count" to subs.size))
        }
    }

    fun dropAccount(pub: String) {
        backups.remove(pub)
        handles.values.removeIf { it.s("creator_pub_key") == pub }
        subscribers.values.forEach { it.remove(pub) }
    }

    private fun groupError(s: Session, id: String, reason: String) = r.send(s, "group_error", obj("group_id" to id, "reason" to reason))
    private fun channelError(s: Session, id: String, reason: String) = r.send(s, "channel_error", obj("channel_id" to id, "reason" to reason))

    private fun admins(st: JsonObject) = st.arr("admins").mapNotNull { (it as? JsonPrimitive)?.content }
    private fun isAdmin(c: Signed, pub: String?) = pub == c.creator || pub in admins(c.state)

    /**
     * Accepts a snapshot signed (b64u, over the snapshot_json bytes as sent) by its signed_by_admin_pub_key,
     * which must be the caller. New: the signer is the creator and an admin. Existing: same creator, the
     * signer is the creator or an admin of the stored state, and the version grows. Null on success.
     */
    private fun publishState(
        store: HashMap<String, Signed>, kind: String, idKey: String, id: String, p: JsonObject, s: Session,
        adminsOf: (JsonObject) -> List<String>,
    ): String? {
        val json = p.req("snapshot_json")
        val sig = p.req("sig_b64")
        val st = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return "invalid_state"
        val signer = st.s("signed_by_admin_pub_key")
        val cur = store[id]
        return when {
            st.s(idKey) != id || st.l("version") == null -> "invalid_state"
            signer != s.pub || !verifySig(signer, json.utf8, sig) -> "invalid_signature"
            "$kind:$id" in tombstones -> "deleted"
            cur == null && (st.s("created_by_pub_key") != signer || signer !in adminsOf(st)) -> "not_a_member"
            cur != null && (st.s("created_by_pub_key") != cur.creator || (signer != cur.creator && signer !in adminsOf(cur.state))) -> "not_a_member"
            cur != null && st.l("version")!! <= cur.version -> "stale_version"
            else -> { store[id] = Signed(json, sig, st); null }
        }
    }

    /** `<id>|delete|<deleted_at_ms>` signed (b64u) by the creator; leaves a tombstone for later fetches. */
    private fun deleteState(store: HashMap<String, Signed>, kind: String, s: Session, p: JsonObject): String? {
        val id = p.req("id")
        val at = p.l("deleted_at_ms")!!
        val sig = p.req("sig_b64")
        if ("$kind:$id" in tombstones) return null
        val cur = store[id] ?: return "not_found"
        if (s.pub != cur.creator || !verifySig(cur.creator, "$id|delete|$at".utf8, sig)) return "not_creator"
        store.remove(id)
        tombstones["$kind:$id"] = obj("id" to id, "deleted_by_pub_key" to cur.creator, "deleted_at_ms" to at, "sig_b64" to sig)
        return null
    }

    /** Items modified after since_ms, oldest first, limit 0 → 50, at most 200; next_since_ms = last returned. */
    private fun page(items: Collection<Item>, p: JsonObject): Pair<List<String>, Long> {
        val since = p.l("since_ms") ?: 0
        val limit = (p.l("limit") ?: 0).let { if (it <= 0) 50 else minOf(it, 200) }.toInt()
        val sel = items.filter { it.ts > since }.sortedBy { it.ts }.take(limit)
        return sel.map { it.json } to (sel.lastOrNull()?.ts ?: since)
    }

    /** PostCodec/CommentCodec.verify: b64u signature over CanonicalJson of the object without sig_b64. */
    private fun signedBy(o: JsonObject, pub: String?) = verifySig(pub, canonicalJson(JsonObject(o - "sig_b64")), o.s("sig_b64"))

    private fun postPublish(s: Session, p: JsonObject) {
        val cid = p.req("channel_id")
        val json = p.req("post_json")
        val ch = channels[cid] ?: return channelError(s, cid, "not_found")
        val post = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
        val pid = post?.s("post_id")
        val signer = post?.s("signed_by_pub_key")
        val old = pid?.let { posts[cid]?.get(it) }
        val reason = when {
            post == null || pid == null || post.s("channel_id") != cid -> "invalid_post"
            signer != s.pub || !signedBy(post, signer) -> "invalid_signature"
            !isAdmin(ch, signer) && (old == null || old.obj.s("author_pub_key") != signer) -> "not_admin"
            old != null && (post.l("version") ?: -1) <= old.version -> "stale_version"
            else -> null
        }
        if (reason != null) return channelError(s, cid, reason)
        val item = Item(json, post!!)
        posts.getOrPut(cid) { LinkedHashMap() }[pid!!] = item
        r.send(s, "channel_post_publish_ack", obj("channel_id" to cid, "post_id" to pid, "version" to item.version))
        val notify = obj(
            "channel_id" to cid, "post_id" to pid, "post_version" to item.version,
            "author_pub_key" to post.s("author_pub_key"), "created_at_ms" to post.l("created_at_ms"),
        )
        subscribers[cid].orEmpty().filter { it != signer }.forEach { r.sendTo(it, "channel_post_notify", notify) }
    }

    private fun commentPublish(s: Session, p: JsonObject) {
        val cid = p.req("channel_id")
        val json = p.req("comment_json")
        val ch = channels[cid] ?: return channelError(s, cid, "not_found")
        val c = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
        val id = c?.s("comment_id")
        val signer = c?.s("signed_by_pub_key")
        val old = id?.let { comments[cid]?.get(it) }
        val reason = when {
            c == null || id == null || c.s("channel_id") != cid -> "invalid_comment"
            ch.state.b("comments_enabled") != true -> "comments_disabled"
            posts[cid]?.containsKey(c.s("parent_post_id")) != true -> "parent_not_found"
            signer != s.pub || !signedBy(c, signer) -> "invalid_signature"
            !isAdmin(ch, signer) && signer != (old?.obj ?: c).s("author_pub_key") -> "not_author"
            old != null && (c.l("version") ?: -1) <= old.version -> "stale_version"
            else -> null
        }
        if (reason != null) return channelError(s, cid, reason)
        val item = Item(json, c!!)
        comments.getOrPut(cid) { LinkedHashMap() }[id!!] = item
        r.send(s, "channel_comment_publish_ack", obj("channel_id" to cid, "comment_id" to id, "version" to item.version))
    }

    private fun subscribe(s: Session, cid: String) {
        if (channels[cid] == null) return channelError(s, cid, "not_found")
        val subs = subscribers.getOrPut(cid) { LinkedHashSet() }
        subs += s.pub!!
        r.send(s, "channel_subscribe_ack", obj("channel_id" to cid, "subscriber_count" to subs.size))
    }

    /** ChannelHandleClient.register: PoW over "handle|channel_id|pub|ts" ‖ nonce8, signature over CanonicalJson of six fields. */
    private fun registerHandle(s: Session, rec: JsonObject) {
        val h = rec.req("handle")
        val cid = rec.req("channel_id")
        val pub = rec.req("creator_pub_key")
        val ts = rec.l("ts") ?: 0
        val diff = rec.l("pow_difficulty")?.toInt() ?: 0
        val nonce = rec.req("pow_nonce")
        val signed = obj(
            "channel_id" to cid, "creator_pub_key" to pub, "handle" to h,
            "pow_difficulty" to rec["pow_difficulty"], "pow_nonce" to nonce, "ts" to rec["ts"],
        )
        val reason = when {
            !h.matches(Regex("^[a-z0-9_]{3,32}$")) -> "invalid"
            pub != s.pub || !verifySig(pub, canonicalJson(signed), rec.s("sig_b64")) -> "invalid_signature"
            diff < 22 || !ok { powOk(diff, "$h|$cid|$pub|$ts".utf8, b64(nonce)) } -> "invalid_pow"
            abs(nowMs() - ts) > 10 * 60_000 -> "stale_timestamp"
            channels[cid]?.let { isAdmin(it, pub) } != true -> "not_admin"
            handles[h]?.s("channel_id").let { it != null && it != cid } -> "taken"
            else -> null
        }
        if (reason != null) return r.send(s, "handle_error", obj("handle" to h, "reason" to reason))
        handles[h] = rec
        r.send(s, "register_channel_handle_ack", obj("handle" to h))
    }

    // ---- media and backups ----

    private fun mediaUpload(s: Session, p: JsonObject) {
        val id = p.req("media_id")
        val blob = runCatching { b64(p.req("blob_b64")) }.getOrNull()
        val reason = when {
            blob == null -> "invalid_blob"
            blob.size > MAX_MEDIA_BYTES -> "too_large"
            !verifySig(s.pub, id.utf8 + be64(p.l("size_bytes") ?: -1), p.s("sig")) -> "invalid_signature"
            b64Url(sha256(blob)) != id -> "hash_mismatch"
            else -> null
        }
        if (reason != null) return r.send(s, "media_error", obj("media_id" to id, "reason" to reason))
        media[id] = blob!!
        r.send(s, "media_upload_ack", obj("media_id" to id))
    }

    private fun mediaFetch(s: Session, p: JsonObject) {
        val id = p.req("media_id")
        val ts = p.l("ts") ?: 0
        val blob = media[id]
        val reason = when {
            !verifySig(s.pub, id.utf8 + be64(ts), p.s("sig")) -> "invalid_signature"
            abs(nowS() - ts) > 300 -> "stale_timestamp"
            blob == null -> "not_found"
            else -> null
        }
        if (reason != null) return r.send(s, "media_error", obj("media_id" to id, "reason" to reason))
        r.send(s, "media_blob", obj("media_id" to id, "blob_b64" to b64Std(blob!!)))
    }

    private fun backupUpload(s: Session, p: JsonObject) {
        val ts = p.l("ts_ms") ?: 0
        val blob = runCatching { b64(p.req("blob_b64")) }.getOrNull()
        val reason = when {
            blob == null -> "invalid_blob"
            blob.size > MAX_BACKUP_BYTES -> "too_large"
            !verifySig(s.pub, "jalrivan/backup-upload/v1".utf8 + pubBytes(s.pub)!! + be64(ts) + sha256(blob), p.s("sig_b64")) -> "invalid_signature"
            abs(nowMs() - ts) > 10 * 60_000 -> "stale_timestamp"
            (backups[s.pub]?.first ?: Long.MIN_VALUE) >= ts -> "stale"
            else -> null
        }
        if (reason != null) return r.send(s, "backup_error", obj("reason" to reason))
        backups[s.pub!!] = ts to blob!!
        r.send(s, "backup_ack", obj("ts_ms" to ts))
    }

    private fun backupFetch(s: Session, p: JsonObject) {
        val ts = p.l("ts_ms") ?: 0
        if (!verifySig(s.pub, "jalrivan/backup-fetch/v1".utf8 + pubBytes(s.pub)!! + be64(ts), p.s("sig_b64")) ||
            abs(nowMs() - ts) > 10 * 60_000) return r.send(s, "backup_error", obj("reason" to "invalid_signature"))
        val b = backups[s.pub]
        r.send(s, "backup_blob", obj("ts_ms" to b?.first, "blob_b64" to b?.second?.let { b64Std(it) }))
    }

    private companion object {
        const val MAX_MEDIA_BYTES = 48 * 1024 * 1024
        const val MAX_BACKUP_BYTES = 5 * 1024 * 1024
    }
}
