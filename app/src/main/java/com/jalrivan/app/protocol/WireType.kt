/*
 * Holds the snake_case strings that go in the `type` field of a WireFrame, so code that builds
 * frames and code that reads them name each frame kind through one shared constant instead of a
 * typed literal. Each constant is a compile-time String and nothing else.
 */
package com.jalrivan.app.protocol

/** Snake_case wire-type strings a frame may carry. */
object WireType {
    /**
     * Each value is a const val, so the compiler copies the string into every use site. Renaming a
     * constant only affects this code, but changing its string changes what goes on the wire, and
     * it must still match whatever the other end sends or expects.
     */
    const val PUBLISH_PREKEYS = "publish_prekeys"
    const val FETCH_PREKEYS = "fetch_prekeys"
    const val REGISTER_USER = "register_user"
    const val LOOKUP_USER = "lookup_user"
    const val LOOKUP_BY_PUBKEY = "lookup_by_pubkey"
    const val CLAIM_INVITE = "claim_invite"
    const val PUBLISH_INVITE = "publish_invite"
    const val CANCEL_INVITE = "cancel_invite"

    /**
     * Every string in this object is distinct. A new entry must not reuse an existing value, or
     * two frame kinds could no longer be told apart by their type.
     */
    const val PREKEY_BUNDLE = "prekey_bundle"
    const val ERROR = "error"
    const val ACK = "ack"
    const val LOOKUP_RESULT = "lookup_result"
    const val LOOKUP_BY_PUBKEY_RESULT = "lookup_by_pubkey_result"
    const val INVITE_CLAIMED = "invite_claimed"
    const val INVITE_PUBLISHED = "invite_published"
    const val INVITE_CANCELLED = "invite_cancelled"
    const val ENVELOPE_ACK = "envelope_ack"

    // Multi-device
    const val PUBLISH_DEVICE_LIST = "publish_device_list"
    const val PUBLISH_REVOCATION = "publish_revocation"
    const val UNPUBLISH_REVOCATION = "unpublish_revocation"
    const val FETCH_DEVICE_LIST = "fetch_device_list"
    const val DEVICE_LIST = "device_list"
    const val DEVICE_REVOKED = "device_revoked"
    const val REVOCATION_ACK = "revocation_ack"
    const val UNREVOCATION_ACK = "unrevocation_ack"

    // Backup
    const val BACKUP_UPLOAD = "backup_upload"
    const val BACKUP_FETCH = "backup_fetch"
    const val BACKUP_BLOB = "backup_blob"
    const val BACKUP_ACK = "backup_ack"
    const val BACKUP_ERROR = "backup_error"
    const val DELETE_ACCOUNT = "delete_account"

    // Media blobs
    const val MEDIA_UPLOAD = "media_upload"
    const val MEDIA_UPLOAD_ACK = "media_upload_ack"
    const val MEDIA_FETCH = "media_fetch"
    const val MEDIA_BLOB = "media_blob"
    const val MEDIA_ERROR = "media_error"

    // Push tokens
    const val REGISTER_PUSH_TOKEN = "register_push_token"
    const val UNREGISTER_PUSH_TOKEN = "unregister_push_token"

    // Device pairing
    const val PAIRING_BEGIN = "pairing_begin"
    const val PAIRING_RELAY = "pairing_relay"
    const val PAIRING_CANCEL = "pairing_cancel"
    const val PAIRING_PEER_JOINED = "pairing_peer_joined"
    const val PAIRING_JOIN = "pairing_join"
    const val PAIRING_DELIVER = "pairing_deliver"
}
