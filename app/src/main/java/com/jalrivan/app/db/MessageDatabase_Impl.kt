/*
 * Defines the nineteen-table SQLite schema behind MessageDatabase and hands out one DAO
 * implementation per table group. Room drives the delegate built in createOpenDelegate. On a fresh
 * file createAllTables builds every table and stamps room_master_table. Around migrations,
 * onPreMigrate, onValidateSchema and onPostMigrate run in that order, and onValidateSchema
 * compares each table on disk with the shape it expects. onOpen starts invalidation tracking. The
 * same nineteen table names recur in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding, renaming or reshaping a table means
 * editing all five places and the DAO wiring together.
 */
package com.jalrivan.app.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.jalrivan.app.receipts.AcceptReceiptDao
import com.jalrivan.app.receipts.AcceptReceiptDao_Impl
import com.jalrivan.app.receipts.RevocationDao
import com.jalrivan.app.receipts.RevocationDao_Impl

import kotlin.reflect.KClass

/**
 * Room finds this subclass from the abstract MessageDatabase and calls its overrides. It keeps no
 * state of its own beyond the lazily built DAO instances declared below.
 */
internal class MessageDatabase_Impl : MessageDatabase() {
  /**
   * Each DAO field is a Kotlin lazy in the default synchronized mode. The implementation is built
   * on the first call to the matching accessor, at most once even if several threads ask at the
   * same moment, and every later call gets that same instance. Passing this database in lets the
   * DAO run its statements through this object's connections and invalidation tracker.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_sessions, the table keyed by remote_pubkey together with device_id.
   */
  private val _signalSessionDao: Lazy<SignalSessionDao> = lazy {
    SignalSessionDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_identities, which has one row per remote_pubkey.
   */
  private val _signalIdentityDao: Lazy<SignalIdentityDao> = lazy {
    SignalIdentityDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_prekeys, keyed by the integer key_id alone.
   */
  private val _signalPreKeyDao: Lazy<SignalPreKeyDao> = lazy {
    SignalPreKeyDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_signed_prekeys, whose rows also carry a timestamp next to the record
   * blob.
   */
  private val _signalSignedPreKeyDao: Lazy<SignalSignedPreKeyDao> = lazy {
    SignalSignedPreKeyDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_local, a text-keyed table of blob values.
   */
  private val _signalLocalDao: Lazy<SignalLocalDao> = lazy {
    SignalLocalDao_Impl(this)
  }

  /**
   * Holds the DAO over signal_kyber_prekeys, which has the same three-column shape as
   * signal_signed_prekeys.
   */
  private val _signalKyberPreKeyDao: Lazy<SignalKyberPreKeyDao> = lazy {
    SignalKyberPreKeyDao_Impl(this)
  }

  /**
   * This DAO and RevocationDao come from the receipts package, which is why they are imported;
   * every other DAO type shares this file's package.
   */
  private val _acceptReceiptDao: Lazy<AcceptReceiptDao> = lazy {
    AcceptReceiptDao_Impl(this)
  }

  /**
   * Holds the DAO over revocations, one row per revoker and sender pair.
   */
  private val _revocationDao: Lazy<RevocationDao> = lazy {
    RevocationDao_Impl(this)
  }

  /**
   * The four group DAOs cover groups, group_members, group_sender_keys and group_messages. SQLite
   * enforces no link between those tables, because no foreign keys are declared.
   */
  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _groupMemberDao: Lazy<GroupMemberDao> = lazy {
    GroupMemberDao_Impl(this)
  }

  /**
   * Holds the DAO over group_sender_keys, whose primary key spans four columns.
   */
  private val _groupSenderKeyDao: Lazy<GroupSenderKeyDao> = lazy {
    GroupSenderKeyDao_Impl(this)
  }

  private val _groupMessageDao: Lazy<GroupMessageDao> = lazy {
    GroupMessageDao_Impl(this)
  }

  /**
   * The five channel DAOs cover channels, channel_admins, channel_posts, channel_comments and
   * channel_subscriptions.
   */
  private val _channelDao: Lazy<ChannelDao> = lazy {
    ChannelDao_Impl(this)
  }

  private val _channelAdminDao: Lazy<ChannelAdminDao> = lazy {
    ChannelAdminDao_Impl(this)
  }

  private val _channelPostDao: Lazy<ChannelPostDao> = lazy {
    ChannelPostDao_Impl(this)
  }

  private val _channelCommentDao: Lazy<ChannelCommentDao> = lazy {
    ChannelCommentDao_Impl(this)
  }

  private val _channelSubscriptionDao: Lazy<ChannelSubscriptionDao> = lazy {
    ChannelSubscriptionDao_Impl(this)
  }

  /**
   * Holds the DAO over call_log, the last table in every list in this class.
   */
  private val _callLogDao: Lazy<CallLogDao> = lazy {
    CallLogDao_Impl(this)
  }

  /**
   * Builds the delegate that Room calls while opening the file. Nothing here touches the database
   * until Room invokes one of the delegate's methods with a live connection.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument 12 is the schema version handed to RoomOpenDelegate, and the first string
    // is the identity hash that createAllTables also writes into room_master_table. A file whose
    // stored version or hash does not line up with these values is not treated as this schema. Any
    // change to a CREATE statement or to the expected TableInfo below has to move together with
    // these values.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12, "df96b935aa384d178f69fc4383e55414", "c64e89ea6942be61690df7c4a49e097f") {
      // Runs only when the file has no schema yet. IF NOT EXISTS turns each statement into a no-op
      // for a table already present, so a partial earlier run does not make this fail. Backtick
      // quoting stops names such as key and groups from being read as SQL keywords.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only is_request and received_at have defaults, so an INSERT that omits them stores 0.
        // Only attachment_json and status accept NULL. onValidateSchema repeats these exact
        // defaults and nullabilities, so changing one side alone makes validation fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `fromPubKey` TEXT NOT NULL, `toPubKey` TEXT NOT NULL, `plaintext` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isSentByMe` INTEGER NOT NULL, `is_request` INTEGER NOT NULL DEFAULT 0, `received_at` INTEGER NOT NULL DEFAULT 0, `attachment_json` TEXT, `status` TEXT, PRIMARY KEY(`id`))")
        // The composite key allows one record per remote key and device. For example, (K, 1) and
        // (K, 2) are two rows, and a second row for (K, 1) conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_sessions` (`remote_pubkey` TEXT NOT NULL, `device_id` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`remote_pubkey`, `device_id`))")
        // One identity row per remote_pubkey. first_seen_at and last_changed_at are separate NOT
        // NULL integers, so both must be supplied on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_identities` (`remote_pubkey` TEXT NOT NULL, `identity_key` BLOB NOT NULL, `verified` INTEGER NOT NULL, `first_seen_at` INTEGER NOT NULL, `last_changed_at` INTEGER NOT NULL, PRIMARY KEY(`remote_pubkey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_prekeys` (`key_id` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`key_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_signed_prekeys` (`key_id` INTEGER NOT NULL, `record` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`key_id`))")
        // signal_local keys its blobs by a text name, so storing the same key twice conflicts on
        // the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_local` (`key` TEXT NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `signal_kyber_prekeys` (`key_id` INTEGER NOT NULL, `record` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`key_id`))")
        // The three-part key holds at most one receipt for each receiver, sender and direction. A
        // receipt in the opposite direction between the same two keys is a separate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accept_receipts` (`receiver_pub` TEXT NOT NULL, `sender_pub` TEXT NOT NULL, `direction` TEXT NOT NULL, `issued_at` INTEGER NOT NULL, `signature` BLOB NOT NULL, PRIMARY KEY(`receiver_pub`, `sender_pub`, `direction`))")
        // Unlike accept_receipts, a revocation has no direction column, so one revoker can hold
        // only one revocation per sender.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `revocations` (`revoker_pub` TEXT NOT NULL, `sender_pub` TEXT NOT NULL, `revoked_at` INTEGER NOT NULL, `signature` BLOB NOT NULL, PRIMARY KEY(`revoker_pub`, `sender_pub`))")
        // stateSigB64 and stateVersion are both NOT NULL, so every group row must carry a
        // signature string and a version number. deleted is stored as an integer flag, so rows
        // remain after deletion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `createdByPubKey` TEXT NOT NULL, `stateJson` TEXT NOT NULL, `stateSigB64` TEXT NOT NULL, `stateVersion` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` TEXT NOT NULL, `pubKey` TEXT NOT NULL, `role` TEXT NOT NULL, `addedAtMs` INTEGER NOT NULL, `addedByPubKey` TEXT NOT NULL, PRIMARY KEY(`groupId`, `pubKey`))")
        // Four key columns mean each group, sender, sender device and keyId is its own row.
        // signaturePrivKeyB64 is the only nullable column here, so rows may hold just the public
        // half.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_sender_keys` (`groupId` TEXT NOT NULL, `senderPubKey` TEXT NOT NULL, `senderDeviceId` TEXT NOT NULL, `keyId` INTEGER NOT NULL, `chainKeyB64` TEXT NOT NULL, `signaturePubKeyB64` TEXT NOT NULL, `signaturePrivKeyB64` TEXT, PRIMARY KEY(`groupId`, `senderPubKey`, `senderDeviceId`, `keyId`))")
        // groupId here is an ordinary column, not part of the key. Message ids must therefore be
        // unique across all groups, not just within one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` TEXT NOT NULL, `groupId` TEXT NOT NULL, `senderPubKey` TEXT NOT NULL, `plaintext` TEXT NOT NULL, `attachmentJson` TEXT, `tsMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Only avatarRef is nullable. commentsEnabled and deleted are integer flags, and
        // stateVersion is a plain integer with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`channelId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `avatarRef` TEXT, `createdAtMs` INTEGER NOT NULL, `createdByPubKey` TEXT NOT NULL, `stateJson` TEXT NOT NULL, `stateVersion` INTEGER NOT NULL, `commentsEnabled` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_admins` (`channelId` TEXT NOT NULL, `pubKey` TEXT NOT NULL, PRIMARY KEY(`channelId`, `pubKey`))")
        // A post is keyed by postId alone, so a newer version of the same post replaces or
        // conflicts with the old row instead of sitting beside it. editedAtMs and attachmentJson
        // are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_posts` (`postId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `version` INTEGER NOT NULL, `authorPubKey` TEXT NOT NULL, `text` TEXT NOT NULL, `attachmentJson` TEXT, `createdAtMs` INTEGER NOT NULL, `editedAtMs` INTEGER, `deleted` INTEGER NOT NULL, `signedByPubKey` TEXT NOT NULL, `rawJson` TEXT NOT NULL, PRIMARY KEY(`postId`))")
        // parentPostId and channelId are plain text columns with no foreign key. SQLite therefore
        // keeps a comment row even if no matching post or channel row exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_comments` (`commentId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `parentPostId` TEXT NOT NULL, `version` INTEGER NOT NULL, `authorPubKey` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `editedAtMs` INTEGER, `deleted` INTEGER NOT NULL, `signedByPubKey` TEXT NOT NULL, `rawJson` TEXT NOT NULL, PRIMARY KEY(`commentId`))")
        // Keyed by channelId only, so there is at most one subscription row per channel.
        // lastSinceMs has no default and must be written on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_subscriptions` (`channelId` TEXT NOT NULL, `hnAddr` TEXT NOT NULL, `subscribedAtMs` INTEGER NOT NULL, `lastSinceMs` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        // durationMs is the only nullable column, so a call row can be stored before any duration
        // is known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_log` (`id` TEXT NOT NULL, `peerPubKey` TEXT NOT NULL, `direction` TEXT NOT NULL, `outcome` TEXT NOT NULL, `withVideo` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `durationMs` INTEGER, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table holds the identity hash. It is not among the nineteen
        // tables the class lists elsewhere.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one row even if this runs again. The
        // hash string must stay identical to the one passed to RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'df96b935aa384d178f69fc4383e55414')")
      }

      // Drops the nineteen data tables but leaves room_master_table in place. Room pairs this with
      // createAllTables when it rebuilds the schema from scratch, so the drop list must name every
      // table the create list makes.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_identities`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_signed_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_local`")
        connection.execSQL("DROP TABLE IF EXISTS `signal_kyber_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `accept_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `revocations`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_sender_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `group_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `channels`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_admins`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_posts`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_comments`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_subscriptions`")
        connection.execSQL("DROP TABLE IF EXISTS `call_log`")
      }

      // Runs on every open. It hands the connection to the invalidation tracker so that writes to
      // the tracked tables can notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migration steps. It removes any FTS sync triggers, and since the shadow-table
      // map below is empty, no table in this schema relies on them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Deliberately empty: no rows are seeded after createAllTables, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Empty, so nothing runs after migration and validation beyond what Room itself does.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this after migration steps and before onPostMigrate. Each block builds the
      // expected TableInfo for one table, reads the real one from the connection and compares
      // them. The first mismatch returns at once, so tables later in the order are not checked in
      // that call. A true result means all nineteen matched.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, declared type, notNull, position in the primary key (1-based,
        // 0 meaning not a key column), default value as SQL text, and origin. The map is keyed by
        // column name, so declaration order does not affect the comparison.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks id as the sole primary key column, matching PRIMARY KEY(`id`) in
        // createAllTables.
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("fromPubKey", TableInfo.Column("fromPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("toPubKey", TableInfo.Column("toPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("plaintext", TableInfo.Column("plaintext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isSentByMe", TableInfo.Column("isSentByMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is the SQL text "0", not a number, mirroring DEFAULT 0 in the CREATE
        // statement. If the on-disk column had no default, the comparison would fail here.
        _columnsMessages.put("is_request", TableInfo.Column("is_request", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("received_at", TableInfo.Column("received_at", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the bare TEXT declaration of attachment_json. Adding NOT NULL on
        // either side alone breaks equality.
        _columnsMessages.put("attachment_json", TableInfo.Column("attachment_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // These sets are left empty, so the expected table declares no foreign keys and no
        // indices. The live table is compared against that.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Wraps the expected columns, foreign keys and indices under the table name. This is the
        // object compared with what is on disk.
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        // Any difference in a column's type, nullability, key position or default makes the
        // objects unequal, and the method stops at this table.
        if (!_infoMessages.equals(_existingMessages)) {
          // Returns a failed result whose message names the table and entity class, then prints
          // the expected and found TableInfo one after the other for comparison.
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.jalrivan.app.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Same pattern for signal_sessions: two key columns and one blob.
        val _columnsSignalSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalSessions.put("remote_pubkey", TableInfo.Column("remote_pubkey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // device_id carries key position 2 after remote_pubkey's 1. This matches the order in
        // PRIMARY KEY(`remote_pubkey`, `device_id`), and swapping the positions would fail
        // validation.
        _columnsSignalSessions.put("device_id", TableInfo.Column("device_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalSessions.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalSessions: TableInfo = TableInfo("signal_sessions", _columnsSignalSessions, _foreignKeysSignalSessions, _indicesSignalSessions)
        val _existingSignalSessions: TableInfo = read(connection, "signal_sessions")
        if (!_infoSignalSessions.equals(_existingSignalSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_sessions(com.jalrivan.app.db.SignalSessionEntity).
              | Expected:
              |""".trimMargin() + _infoSignalSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSignalSessions)
        }
        // Checks signal_identities: a single text key and four non-null columns, with verified
        // stored as INTEGER.
        val _columnsSignalIdentities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalIdentities.put("remote_pubkey", TableInfo.Column("remote_pubkey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalIdentities.put("identity_key", TableInfo.Column("identity_key", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalIdentities.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalIdentities.put("first_seen_at", TableInfo.Column("first_seen_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalIdentities.put("last_changed_at", TableInfo.Column("last_changed_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalIdentities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalIdentities: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalIdentities: TableInfo = TableInfo("signal_identities", _columnsSignalIdentities, _foreignKeysSignalIdentities, _indicesSignalIdentities)
        val _existingSignalIdentities: TableInfo = read(connection, "signal_identities")
        if (!_infoSignalIdentities.equals(_existingSignalIdentities)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_identities(com.jalrivan.app.db.SignalIdentityEntity).
              | Expected:
              |""".trimMargin() + _infoSignalIdentities + """
              |
              | Found:
              |""".trimMargin() + _existingSignalIdentities)
        }
        // Checks signal_prekeys: key_id at position 1 and a non-null record blob.
        val _columnsSignalPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalPrekeys.put("key_id", TableInfo.Column("key_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalPrekeys: TableInfo = TableInfo("signal_prekeys", _columnsSignalPrekeys, _foreignKeysSignalPrekeys, _indicesSignalPrekeys)
        val _existingSignalPrekeys: TableInfo = read(connection, "signal_prekeys")
        if (!_infoSignalPrekeys.equals(_existingSignalPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_prekeys(com.jalrivan.app.db.SignalPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSignalPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalPrekeys)
        }
        // Checks signal_signed_prekeys, which adds a non-null timestamp to the prekey shape.
        val _columnsSignalSignedPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalSignedPrekeys.put("key_id", TableInfo.Column("key_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalSignedPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalSignedPrekeys.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalSignedPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalSignedPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalSignedPrekeys: TableInfo = TableInfo("signal_signed_prekeys", _columnsSignalSignedPrekeys, _foreignKeysSignalSignedPrekeys, _indicesSignalSignedPrekeys)
        val _existingSignalSignedPrekeys: TableInfo = read(connection, "signal_signed_prekeys")
        if (!_infoSignalSignedPrekeys.equals(_existingSignalSignedPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_signed_prekeys(com.jalrivan.app.db.SignalSignedPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSignalSignedPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalSignedPrekeys)
        }
        // Checks signal_local: a text key and a non-null blob value.
        val _columnsSignalLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalLocal.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalLocal.put("value", TableInfo.Column("value", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalLocal: TableInfo = TableInfo("signal_local", _columnsSignalLocal, _foreignKeysSignalLocal, _indicesSignalLocal)
        val _existingSignalLocal: TableInfo = read(connection, "signal_local")
        if (!_infoSignalLocal.equals(_existingSignalLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_local(com.jalrivan.app.db.SignalLocalEntity).
              | Expected:
              |""".trimMargin() + _infoSignalLocal + """
              |
              | Found:
              |""".trimMargin() + _existingSignalLocal)
        }
        // Checks signal_kyber_prekeys, whose columns are identical to signal_signed_prekeys.
        val _columnsSignalKyberPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignalKyberPrekeys.put("key_id", TableInfo.Column("key_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalKyberPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSignalKyberPrekeys.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSignalKyberPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignalKyberPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSignalKyberPrekeys: TableInfo = TableInfo("signal_kyber_prekeys", _columnsSignalKyberPrekeys, _foreignKeysSignalKyberPrekeys, _indicesSignalKyberPrekeys)
        val _existingSignalKyberPrekeys: TableInfo = read(connection, "signal_kyber_prekeys")
        if (!_infoSignalKyberPrekeys.equals(_existingSignalKyberPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |signal_kyber_prekeys(com.jalrivan.app.db.SignalKyberPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSignalKyberPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSignalKyberPrekeys)
        }
        // The key positions 1, 2 and 3 follow the column order of PRIMARY KEY(`receiver_pub`,
        // `sender_pub`, `direction`).
        val _columnsAcceptReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAcceptReceipts.put("receiver_pub", TableInfo.Column("receiver_pub", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAcceptReceipts.put("sender_pub", TableInfo.Column("sender_pub", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAcceptReceipts.put("direction", TableInfo.Column("direction", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAcceptReceipts.put("issued_at", TableInfo.Column("issued_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAcceptReceipts.put("signature", TableInfo.Column("signature", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAcceptReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAcceptReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAcceptReceipts: TableInfo = TableInfo("accept_receipts", _columnsAcceptReceipts, _foreignKeysAcceptReceipts, _indicesAcceptReceipts)
        val _existingAcceptReceipts: TableInfo = read(connection, "accept_receipts")
        if (!_infoAcceptReceipts.equals(_existingAcceptReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |accept_receipts(com.jalrivan.app.receipts.AcceptReceiptEntity).
              | Expected:
              |""".trimMargin() + _infoAcceptReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingAcceptReceipts)
        }
        // Checks revocations: a two-column key and non-null revoked_at and signature.
        val _columnsRevocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRevocations.put("revoker_pub", TableInfo.Column("revoker_pub", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRevocations.put("sender_pub", TableInfo.Column("sender_pub", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRevocations.put("revoked_at", TableInfo.Column("revoked_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRevocations.put("signature", TableInfo.Column("signature", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRevocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRevocations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRevocations: TableInfo = TableInfo("revocations", _columnsRevocations, _foreignKeysRevocations, _indicesRevocations)
        val _existingRevocations: TableInfo = read(connection, "revocations")
        if (!_infoRevocations.equals(_existingRevocations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |revocations(com.jalrivan.app.receipts.RevocationEntity).
              | Expected:
              |""".trimMargin() + _infoRevocations + """
              |
              | Found:
              |""".trimMargin() + _existingRevocations)
        }
        // Checks groups: groupId is the only key column, and all nine columns are non-null.
        val _columnsGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdByPubKey", TableInfo.Column("createdByPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("stateJson", TableInfo.Column("stateJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("stateSigB64", TableInfo.Column("stateSigB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("stateVersion", TableInfo.Column("stateVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(com.jalrivan.app.db.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        // Checks group_members: the key positions are groupId 1 and pubKey 2.
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("pubKey", TableInfo.Column("pubKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("addedAtMs", TableInfo.Column("addedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("addedByPubKey", TableInfo.Column("addedByPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers, _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(com.jalrivan.app.db.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        // Key positions run 1 to 4 over groupId, senderPubKey, senderDeviceId and keyId. Only
        // signaturePrivKeyB64 is declared nullable.
        val _columnsGroupSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupSenderKeys.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("senderPubKey", TableInfo.Column("senderPubKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("senderDeviceId", TableInfo.Column("senderDeviceId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("chainKeyB64", TableInfo.Column("chainKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("signaturePubKeyB64", TableInfo.Column("signaturePubKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("signaturePrivKeyB64", TableInfo.Column("signaturePrivKeyB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupSenderKeys: TableInfo = TableInfo("group_sender_keys", _columnsGroupSenderKeys, _foreignKeysGroupSenderKeys, _indicesGroupSenderKeys)
        val _existingGroupSenderKeys: TableInfo = read(connection, "group_sender_keys")
        if (!_infoGroupSenderKeys.equals(_existingGroupSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_sender_keys(com.jalrivan.app.db.GroupSenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoGroupSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingGroupSenderKeys)
        }
        // Checks group_messages: id is the only key, and attachmentJson is the only nullable
        // column.
        val _columnsGroupMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("senderPubKey", TableInfo.Column("senderPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("plaintext", TableInfo.Column("plaintext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("attachmentJson", TableInfo.Column("attachmentJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("tsMs", TableInfo.Column("tsMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages, _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = read(connection, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_messages(com.jalrivan.app.db.GroupMessageEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessages + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessages)
        }
        // Checks channels: avatarRef is the one nullable column among eleven.
        val _columnsChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannels.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("avatarRef", TableInfo.Column("avatarRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("createdByPubKey", TableInfo.Column("createdByPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("stateJson", TableInfo.Column("stateJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("stateVersion", TableInfo.Column("stateVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("commentsEnabled", TableInfo.Column("commentsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannels: TableInfo = TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels)
        val _existingChannels: TableInfo = read(connection, "channels")
        if (!_infoChannels.equals(_existingChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channels(com.jalrivan.app.db.ChannelEntity).
              | Expected:
              |""".trimMargin() + _infoChannels + """
              |
              | Found:
              |""".trimMargin() + _existingChannels)
        }
        // Checks channel_admins: both of its columns form the key, so a row is just a membership
        // pair.
        val _columnsChannelAdmins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelAdmins.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelAdmins.put("pubKey", TableInfo.Column("pubKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelAdmins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelAdmins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannelAdmins: TableInfo = TableInfo("channel_admins", _columnsChannelAdmins, _foreignKeysChannelAdmins, _indicesChannelAdmins)
        val _existingChannelAdmins: TableInfo = read(connection, "channel_admins")
        if (!_infoChannelAdmins.equals(_existingChannelAdmins)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_admins(com.jalrivan.app.db.ChannelAdminEntity).
              | Expected:
              |""".trimMargin() + _infoChannelAdmins + """
              |
              | Found:
              |""".trimMargin() + _existingChannelAdmins)
        }
        // Checks channel_posts: attachmentJson and editedAtMs are nullable, and every other column
        // is required.
        val _columnsChannelPosts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelPosts.put("postId", TableInfo.Column("postId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("authorPubKey", TableInfo.Column("authorPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("attachmentJson", TableInfo.Column("attachmentJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("editedAtMs", TableInfo.Column("editedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("signedByPubKey", TableInfo.Column("signedByPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelPosts.put("rawJson", TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelPosts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelPosts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannelPosts: TableInfo = TableInfo("channel_posts", _columnsChannelPosts, _foreignKeysChannelPosts, _indicesChannelPosts)
        val _existingChannelPosts: TableInfo = read(connection, "channel_posts")
        if (!_infoChannelPosts.equals(_existingChannelPosts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_posts(com.jalrivan.app.db.ChannelPostEntity).
              | Expected:
              |""".trimMargin() + _infoChannelPosts + """
              |
              | Found:
              |""".trimMargin() + _existingChannelPosts)
        }
        // Checks channel_comments: it has the same nullability as channel_posts, with parentPostId
        // in place of attachmentJson.
        val _columnsChannelComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelComments.put("commentId", TableInfo.Column("commentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("parentPostId", TableInfo.Column("parentPostId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("authorPubKey", TableInfo.Column("authorPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("editedAtMs", TableInfo.Column("editedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("signedByPubKey", TableInfo.Column("signedByPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelComments.put("rawJson", TableInfo.Column("rawJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelComments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannelComments: TableInfo = TableInfo("channel_comments", _columnsChannelComments, _foreignKeysChannelComments, _indicesChannelComments)
        val _existingChannelComments: TableInfo = read(connection, "channel_comments")
        if (!_infoChannelComments.equals(_existingChannelComments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_comments(com.jalrivan.app.db.ChannelCommentEntity).
              | Expected:
              |""".trimMargin() + _infoChannelComments + """
              |
              | Found:
              |""".trimMargin() + _existingChannelComments)
        }
        // Checks channel_subscriptions: channelId is the lone key and three non-null columns
        // follow.
        val _columnsChannelSubscriptions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelSubscriptions.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelSubscriptions.put("hnAddr", TableInfo.Column("hnAddr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelSubscriptions.put("subscribedAtMs", TableInfo.Column("subscribedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelSubscriptions.put("lastSinceMs", TableInfo.Column("lastSinceMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelSubscriptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelSubscriptions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannelSubscriptions: TableInfo = TableInfo("channel_subscriptions", _columnsChannelSubscriptions, _foreignKeysChannelSubscriptions, _indicesChannelSubscriptions)
        val _existingChannelSubscriptions: TableInfo = read(connection, "channel_subscriptions")
        if (!_infoChannelSubscriptions.equals(_existingChannelSubscriptions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_subscriptions(com.jalrivan.app.db.ChannelSubscriptionEntity).
              | Expected:
              |""".trimMargin() + _infoChannelSubscriptions + """
              |
              | Found:
              |""".trimMargin() + _existingChannelSubscriptions)
        }
        // Checks call_log, the last table in the order. Only durationMs may be null.
        val _columnsCallLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallLog.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("peerPubKey", TableInfo.Column("peerPubKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("withVideo", TableInfo.Column("withVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallLog: TableInfo = TableInfo("call_log", _columnsCallLog, _foreignKeysCallLog, _indicesCallLog)
        val _existingCallLog: TableInfo = read(connection, "call_log")
        if (!_infoCallLog.equals(_existingCallLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |call_log(com.jalrivan.app.db.CallLogEntity).
              | Expected:
              |""".trimMargin() + _infoCallLog + """
              |
              | Found:
              |""".trimMargin() + _existingCallLog)
        }
        // Reached only when every one of the nineteen comparisons above matched, so the message is
        // null.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Registers the tables whose writes notify observers. A table left out of this list would change
   * silently for any DAO query that watches it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table here has FTS shadow tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views, so no view has to be mapped back to its base
    // tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Names the same nineteen tables, in the same order as createAllTables. room_master_table is
    // not tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "signal_sessions", "signal_identities", "signal_prekeys", "signal_signed_prekeys", "signal_local", "signal_kyber_prekeys", "accept_receipts", "revocations", "groups", "group_members", "group_sender_keys", "group_messages", "channels", "channel_admins", "channel_posts", "channel_comments", "channel_subscriptions", "call_log")
  }

  /**
   * Deletes every row from the nineteen tables but keeps the tables themselves and the
   * room_master_table entry.
   */
  public override fun clearAllTables() {
    // The false argument tells performClear that no table has foreign keys, which agrees with the
    // empty foreign-key sets checked in onValidateSchema.
    super.performClear(false, "messages", "signal_sessions", "signal_identities", "signal_prekeys", "signal_signed_prekeys", "signal_local", "signal_kyber_prekeys", "accept_receipts", "revocations", "groups", "group_members", "group_sender_keys", "group_messages", "channels", "channel_admins", "channel_posts", "channel_comments", "channel_subscriptions", "call_log")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. This lets
   * Room check that the converters given at build time cover every DAO.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    // Each entry asks the DAO implementation's companion for its converter list. An empty list
    // means that DAO needs none.
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalSessionDao::class, SignalSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalIdentityDao::class, SignalIdentityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalPreKeyDao::class, SignalPreKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalSignedPreKeyDao::class, SignalSignedPreKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalLocalDao::class, SignalLocalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalKyberPreKeyDao::class, SignalKyberPreKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AcceptReceiptDao::class, AcceptReceiptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RevocationDao::class, RevocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMemberDao::class, GroupMemberDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupSenderKeyDao::class, GroupSenderKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageDao::class, GroupMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelDao::class, ChannelDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelAdminDao::class, ChannelAdminDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelPostDao::class, ChannelPostDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelCommentDao::class, ChannelCommentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelSubscriptionDao::class, ChannelSubscriptionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallLogDao::class, CallLogDao_Impl.getRequiredConverters())
    // One entry per DAO, nineteen in all, matching the nineteen lazy fields above.
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are declared for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so moving between schema versions depends entirely on whatever
   * migrations Room is given when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built instance, so repeated calls share one DAO and its
   * prepared state.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun signalSessionDao(): SignalSessionDao = _signalSessionDao.value

  public override fun signalIdentityDao(): SignalIdentityDao = _signalIdentityDao.value

  public override fun signalPreKeyDao(): SignalPreKeyDao = _signalPreKeyDao.value

  public override fun signalSignedPreKeyDao(): SignalSignedPreKeyDao = _signalSignedPreKeyDao.value

  public override fun signalLocalDao(): SignalLocalDao = _signalLocalDao.value

  public override fun signalKyberPreKeyDao(): SignalKyberPreKeyDao = _signalKyberPreKeyDao.value

  /**
   * Returns the receipts-package DAO for accept_receipts. It is built on first use like the
   * others.
   */
  public override fun acceptReceiptDao(): AcceptReceiptDao = _acceptReceiptDao.value

  public override fun revocationDao(): RevocationDao = _revocationDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun groupMemberDao(): GroupMemberDao = _groupMemberDao.value

  public override fun groupSenderKeyDao(): GroupSenderKeyDao = _groupSenderKeyDao.value

  public override fun groupMessageDao(): GroupMessageDao = _groupMessageDao.value

  public override fun channelDao(): ChannelDao = _channelDao.value

  public override fun channelAdminDao(): ChannelAdminDao = _channelAdminDao.value

  public override fun channelPostDao(): ChannelPostDao = _channelPostDao.value

  public override fun channelCommentDao(): ChannelCommentDao = _channelCommentDao.value

  public override fun channelSubscriptionDao(): ChannelSubscriptionDao = _channelSubscriptionDao.value

  /**
   * The last accessor, backed by _callLogDao. Like every accessor here, it never builds a second
   * instance.
   */
  public override fun callLogDao(): CallLogDao = _callLogDao.value
}
