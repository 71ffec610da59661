/*
 * Implements the message DAO on top of Room: every call reads or writes the single `messages`
 * table through a connection that Room lends out for the length of one lambda. Writes go through
 * one of two insert adapters, or through a prepared UPDATE or DELETE run once inside a write
 * transaction. Reads come in two kinds: Flow-returning queries that rerun whenever `messages`
 * changes, and one-shot reads that run read-only. Every read maps a result row into a
 * MessageEntity the same way, by looking up each column by name and then decoding it. The only
 * shared state is the database handle and the two adapters set up in init.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database every operation borrows its connection from; it is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Used by insert: with OR IGNORE, a row that breaks a uniqueness constraint on `messages` is
   * skipped without error, and the stored row keeps its old values.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  // Used by insertAll: replaces existing rows instead of ignoring them.
  private val __insertAdapterOfMessageEntity_1: EntityInsertAdapter<MessageEntity>
  /**
   * Both adapters are built before any method can run, so they can sit in non-null vals; their
   * bind bodies are identical and differ only in the conflict clause.
   */
  init {
    this.__db = __db
    // Both adapters list the ten columns in the same order as the placeholders; bind numbers them
    // 1 to 10, so adding or moving a column means changing the SQL and both bind bodies together.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `messages` (`id`,`fromPubKey`,`toPubKey`,`plaintext`,`timestamp`,`isSentByMe`,`is_request`,`received_at`,`attachment_json`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Fills the placeholders for one entity, and is called once for each entity the adapter
      // inserts; SQLite parameter indices start at 1, not 0.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fromPubKey)
        statement.bindText(3, entity.toPubKey)
        statement.bindText(4, entity.plaintext)
        statement.bindLong(5, entity.timestamp)
        // SQLite has no boolean type, so both flags are stored as 1 for true and 0 for false; the
        // read paths turn any non-zero value back into true.
        val _tmp: Int = if (entity.isSentByMe) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRequest) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.receivedAt)
        // The two nullable fields go through an explicit null check, because bindText takes a
        // non-null String; a Kotlin null becomes SQL NULL, which the readers turn back into null
        // through isNull.
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAttachmentJson)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpStatus)
        }
      }
    }
    // Binds exactly like the first adapter; with OR REPLACE, a conflicting existing row is removed
    // and the new one takes its place.
    this.__insertAdapterOfMessageEntity_1 = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `messages` (`id`,`fromPubKey`,`toPubKey`,`plaintext`,`timestamp`,`isSentByMe`,`is_request`,`received_at`,`attachment_json`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fromPubKey)
        statement.bindText(3, entity.toPubKey)
        statement.bindText(4, entity.plaintext)
        statement.bindLong(5, entity.timestamp)
        val _tmp: Int = if (entity.isSentByMe) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRequest) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.receivedAt)
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAttachmentJson)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpStatus)
        }
      }
    }
  }

  /**
   * Suspends instead of blocking, and runs as a write (not read-only) inside a transaction, so the
   * single insert either completes fully or leaves the table as it was.
   */
  public override suspend fun insert(message: MessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * Blocks the calling thread until done, so it must not run on a thread that cannot wait. All
   * rows go in one transaction, so a failure partway undoes the rows already written. An empty
   * list writes nothing. If the list holds two entities that conflict with each other, the later
   * one replaces the earlier, so the last occurrence wins.
   */
  public override fun insertAll(rows: List<MessageEntity>): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity_1.insert(_connection, rows)
  }

  /**
   * Returns the full two-way thread between two keys as a Flow that emits again after any write to
   * `messages`, whichever rows the write touched.
   */
  public override fun getConversation(myPubKey: String, theirPubKey: String):
      Flow<List<MessageEntity>> {
    // The OR pairs cover both directions of the exchange. Ordering by received_at puts messages in
    // arrival order; rowid breaks ties, so two messages received in the same instant keep a stable
    // order instead of swapping between emissions.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE (fromPubKey = ? AND toPubKey = ?)
        |           OR (fromPubKey = ? AND toPubKey = ?)
        |        ORDER BY received_at ASC, rowid ASC
        |    
        """.trimMargin()
    // The `false` is the inTransaction flag, and `messages` is the only table observed, so changes
    // to other tables never cause a new emission.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 4
        _stmt.bindText(_argIndex, myPubKey)
        // Columns are looked up by name, not by position, so `SELECT *` keeps working if the
        // table's column order changes; a column that is renamed or dropped makes this throw
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one. With no matching rows,
        // the loop body never runs and the Flow emits an empty list, never null.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          // The stored flag is read as a Long and narrowed to Int; only 0 decodes to false, so for
          // example a stored 2 still reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          // The nullable text columns are checked with isNull before reading, so a NULL comes back
          // as a Kotlin null instead of being read as text.
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          // The constructor arguments are positional, so their order has to stay in step with
          // MessageEntity's parameter order; two String fields swapped here would still compile.
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        // The list is the lambda's value and becomes the Flow emission; the finally block closes
        // the statement first, whether mapping succeeded or threw.
        _result
      } finally {
        // Closing the prepared statement on every path, including exceptions from
        // getColumnIndexOrThrow, releases it before the connection goes back to Room.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getConversation, this returns only the newest `limit` messages, and it returns them
   * newest first. For example, with 120 messages and a limit of 50, it emits the 50 most recent,
   * the latest at index 0.
   */
  public override fun getConversationWindow(
    myPubKey: String,
    theirPubKey: String,
    limit: Int,
  ): Flow<List<MessageEntity>> {
    // Ordering is the reverse of getConversation, with rowid as the descending tie-breaker. LIMIT
    // is applied after the sort, which is why it keeps the newest rows and not the oldest.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE (fromPubKey = ? AND toPubKey = ?)
        |           OR (fromPubKey = ? AND toPubKey = ?)
        |        ORDER BY received_at DESC, rowid DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    // Rebuilds the whole window on every change to `messages`, so a new arrival moves the window
    // forward and drops the oldest row once the limit is reached.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 4
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 5
        // The limit is bound as a number in the fifth slot. In SQLite, a limit of 0 gives an empty
        // list and a negative limit means no limit at all.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of messages exchanged between the two keys in either direction, and emits
   * again after every change to `messages`.
   */
  public override fun countConversation(myPubKey: String, theirPubKey: String): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM messages
        |        WHERE (fromPubKey = ? AND toPubKey = ?)
        |           OR (fromPubKey = ? AND toPubKey = ?)
        |    
        """.trimMargin()
    // The binding order is the same me, them, them, me pattern as getConversation, so this count
    // always matches that query's row count.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 4
        _stmt.bindText(_argIndex, myPubKey)
        val _result: Int
        // COUNT(*) always yields exactly one row, even when nothing matches, so the else branch is
        // a fallback that gives 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // The Long count is narrowed to Int, which matches the Flow<Int> return type; column 0
          // is the only column in the result.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one message for each peer that the key has exchanged messages with, that peer's most
   * recently received one, with the most recent conversation first.
   */
  public override fun getRecentConversations(myPubKey: String): Flow<List<MessageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE id IN (
        |            SELECT id FROM messages
        |            WHERE fromPubKey = ? OR toPubKey = ?
        |            GROUP BY
        |                CASE WHEN fromPubKey = ? THEN toPubKey ELSE fromPubKey END
        |            HAVING received_at = MAX(received_at)
        |        )
        |        ORDER BY received_at DESC
        |    
        """.trimMargin()
    // Re-runs whenever `messages` changes, so a new message moves its conversation to the top of
    // the list.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, myPubKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the sender key and receipt time of every accepted incoming message addressed to the key,
   * to be mapped into IncomingStamp values.
   */
  public override fun incomingStamps(myPubKey: String): Flow<List<IncomingStamp>> {
    // The filter leaves out my own sent copies (isSentByMe = 0) and messages still waiting as
    // requests (is_request = 0). There is no ORDER BY, so row order is whatever SQLite returns.
    val _sql: String = """
        |
        |        SELECT fromPubKey AS peer, received_at FROM messages
        |        WHERE toPubKey = ? AND isSentByMe = 0 AND is_request = 0
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        val _result: MutableList<IncomingStamp> = mutableListOf()
        while (_stmt.step()) {
          val _item: IncomingStamp
          val _tmpPeer: String
          // This query reads columns by position, not by name: 0 is the peer alias and 1 is
          // received_at, so reordering the SELECT list would swap the two values or fail on the
          // type.
          _tmpPeer = _stmt.getText(0)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(1)
          _item = IncomingStamp(_tmpPeer,_tmpReceivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the pending request messages addressed to the key, newest first by the timestamp column.
   * The other lists sort by received_at, so the two orders can differ.
   */
  public override fun observeRequests(myPub: String): Flow<List<MessageEntity>> {
    // Only rows with is_request = 1 qualify. A row leaves this list when markFromSenderAsChat
    // clears the flag or deleteRequestsFrom removes it, and either write triggers a new emission.
    val _sql: String = "SELECT * FROM messages WHERE toPubKey = ? AND is_request = 1 ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPub)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct senders, not messages. For example, three pending requests from one key and
   * one from another emit 2.
   */
  public override fun countRequestSenders(myPub: String): Flow<Int> {
    // Uses the same filter as observeRequests, so the count always equals the number of distinct
    // fromPubKey values that Flow emits.
    val _sql: String = "SELECT COUNT(DISTINCT fromPubKey) FROM messages WHERE toPubKey = ? AND is_request = 1"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPub)
        val _result: Int
        // As in countConversation, the aggregate always returns one row, so 0 here only covers a
        // missing row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot suspending lookup that returns null when no row has this id.
   */
  public override suspend fun findById(id: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ? LIMIT 1"
    // Runs read-only and outside a transaction, so it does not wait on the write transaction used
    // by the writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // LIMIT 1 means at most one step is needed; an if replaces the loop, and a missing row
        // goes straight to the null branch.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _result =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
        } else {
          // Null means no match. A stored row whose column is missing or renamed throws from
          // getColumnIndexOrThrow instead of returning null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot snapshot of the same two-way thread as getConversation, for callers that need the
   * rows once and don't want to collect a Flow.
   */
  public override suspend fun findConversationOnce(myPubKey: String, theirPubKey: String):
      List<MessageEntity> {
    // There is no ORDER BY, so unlike getConversation the row order is not guaranteed; callers
    // that need chronological order must sort by received_at themselves.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE (fromPubKey = ? AND toPubKey = ?)
        |           OR (fromPubKey = ? AND toPubKey = ?)
        |    
        """.trimMargin()
    // The snapshot is taken once; later writes are not reflected in the returned list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, theirPubKey)
        _argIndex = 4
        _stmt.bindText(_argIndex, myPubKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of the table into memory at once, blocking the calling thread until the whole
   * list is built.
   */
  public override fun findAll(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages"
    // Runs read-only with no transaction, and the rows come back in no guaranteed order.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFromPubKey: Int = getColumnIndexOrThrow(_stmt, "fromPubKey")
        val _columnIndexOfToPubKey: Int = getColumnIndexOrThrow(_stmt, "toPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachment_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFromPubKey: String
          _tmpFromPubKey = _stmt.getText(_columnIndexOfFromPubKey)
          val _tmpToPubKey: String
          _tmpToPubKey = _stmt.getText(_columnIndexOfToPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpIsRequest: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_1 != 0
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          _item =
              MessageEntity(_tmpId,_tmpFromPubKey,_tmpToPubKey,_tmpPlaintext,_tmpTimestamp,_tmpIsSentByMe,_tmpIsRequest,_tmpReceivedAt,_tmpAttachmentJson,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with the given id inside a write transaction; an id that matches nothing
   * deletes nothing and raises no error.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE; the affected-row count is not read, so the caller can't
        // tell whether anything matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns every pending request from one sender to one recipient into ordinary chat by clearing
   * is_request, which moves those rows from observeRequests into the conversation queries and into
   * incomingStamps.
   */
  public override suspend fun markFromSenderAsChat(senderPubKey: String, myPubKey: String): Unit {
    val _sql: String = "UPDATE messages SET is_request = 0 WHERE toPubKey = ? AND fromPubKey = ? AND is_request = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameters are bound in the opposite order to the signature: myPubKey fills toPubKey
        // first, then senderPubKey fills fromPubKey. Swapping them would clear requests flowing
        // the other way.
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, senderPubKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the pending requests from one sender to one recipient; rows already accepted as
   * chat (is_request = 0) are kept.
   */
  public override suspend fun deleteRequestsFrom(senderPubKey: String, myPubKey: String): Unit {
    val _sql: String = "DELETE FROM messages WHERE toPubKey = ? AND fromPubKey = ? AND is_request = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, myPubKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, senderPubKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row where the key is sender or recipient, whoever the other party is, so the
   * peer's messages with any key are deleted, along with my side of the thread.
   */
  public override suspend fun deleteAllWith(peer: String): Unit {
    // One key fills both placeholders; the OR means a message sent from the peer to itself matches
    // once and is deleted once.
    val _sql: String = "DELETE FROM messages WHERE (fromPubKey = ? OR toPubKey = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the status of one message by id; an unknown id changes nothing. The String
   * parameter is non-null, so this can't set status back to NULL.
   */
  public override suspend fun setStatus(id: String, status: String): Unit {
    val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table, blocking the caller, inside one write transaction. Every active Flow above
   * then emits again: empty lists, or 0 for the counts.
   */
  public override fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM messages"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every MessageEntity field maps directly to a TEXT or
   * INTEGER column, as the bind and read code shows.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
