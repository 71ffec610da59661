/*
 * Hand-written schema changes for MessageDatabase. Each Migration's SQL must leave its tables
 * exactly as Room expects for the matching entity, because Room compares the result with its
 * expected schema and fails the open on a mismatch. getInstance registers the 9→10→11→12 chain,
 * and each step only adds or rebuilds the tables it names.
 */
@file:JvmName("MigrationsKt")

package com.jalrivan.app.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the `deleted` tombstone column to channels and groups; existing rows
 * default to 0.
 */
val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite accepts a NOT NULL column in ALTER TABLE only with a non-null default, which
        // DEFAULT 0 supplies.
        db.execSQL("ALTER TABLE channels ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE groups ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Recreates group_sender_keys keyed by (groupId, senderPubKey, senderDeviceId, keyId);
 * existing sender keys are dropped.
 */
val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF EXISTS keeps this step from failing when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS group_sender_keys")
        // signaturePrivKeyB64 is the only nullable column, so the entity field must stay nullable
        // for the schema check to pass.
        db.execSQL("CREATE TABLE group_sender_keys (groupId TEXT NOT NULL, senderPubKey TEXT NOT NULL, senderDeviceId TEXT NOT NULL, keyId INTEGER NOT NULL, chainKeyB64 TEXT NOT NULL, signaturePubKeyB64 TEXT NOT NULL, signaturePrivKeyB64 TEXT, PRIMARY KEY(groupId, senderPubKey, senderDeviceId, keyId))")
    }
}

/**
 * call_log: one row per call. The DDL must match what Room generates for
 * CallLogEntity: `durationMs` is nullable (INTEGER, no NOT NULL) and the
 * primary key id is not auto-generated (no AUTOINCREMENT).
 */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets this succeed when the table already exists. An existing table with
        // other columns would still fail Room's check.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS call_log (
                id TEXT NOT NULL PRIMARY KEY,
                peerPubKey TEXT NOT NULL,
                direction TEXT NOT NULL,
                outcome TEXT NOT NULL,
                withVideo INTEGER NOT NULL,
                ts INTEGER NOT NULL,
                durationMs INTEGER
            )
        """.trimIndent())
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Same shape as signal_signed_prekeys: a key id, a serialized record and a timestamp.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_kyber_prekeys (
                key_id INTEGER NOT NULL PRIMARY KEY,
                record BLOB NOT NULL,
                timestamp INTEGER NOT NULL
            )
        """.trimIndent())
    }
}

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Keyed by remote key and device id, so one remote key can hold one session per device.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_sessions (
                remote_pubkey TEXT NOT NULL,
                device_id INTEGER NOT NULL,
                record BLOB NOT NULL,
                PRIMARY KEY (remote_pubkey, device_id)
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_identities (
                remote_pubkey TEXT NOT NULL PRIMARY KEY,
                identity_key BLOB NOT NULL,
                verified INTEGER NOT NULL,
                first_seen_at INTEGER NOT NULL,
                last_changed_at INTEGER NOT NULL
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_prekeys (
                key_id INTEGER NOT NULL PRIMARY KEY,
                record BLOB NOT NULL
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_signed_prekeys (
                key_id INTEGER NOT NULL PRIMARY KEY,
                record BLOB NOT NULL,
                timestamp INTEGER NOT NULL
            )
        """.trimIndent())
        // key is backquoted because it is an SQL keyword.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS signal_local (
                `key` TEXT NOT NULL PRIMARY KEY,
                value BLOB NOT NULL
            )
        """.trimIndent())
    }
}
