/*
 * Implements the group message queries against the group_messages table. Inserts reuse one adapter
 * built in the constructor and run as a writable transaction. Each observe method instead returns
 * a Flow that runs its query when collected and again whenever group_messages is invalidated, such
 * as after insert or the timestamp update. Every query prepares its own statement, closes it in a
 * finally block, and turns rows into GroupMessageEntity or GroupStamp values.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class GroupMessageDao_Impl(
  __db: RoomDatabase,
) : GroupMessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupMessageEntity: EntityInsertAdapter<GroupMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupMessageEntity = object : EntityInsertAdapter<GroupMessageEntity>() {
      // Replacing on conflict means a row that collides on a key or unique constraint is
      // overwritten in full instead of raising an error.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_messages` (`id`,`groupId`,`senderPubKey`,`plaintext`,`attachmentJson`,`tsMs`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.senderPubKey)
        statement.bindText(4, entity.plaintext)
        // attachmentJson is the only nullable field, so a message without an attachment is stored
        // as SQL NULL rather than as text; the read paths check isNull to turn it back into null.
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAttachmentJson)
        }
        statement.bindLong(6, entity.tsMs)
      }
    }
  }

  /**
   * Runs as a single writable transaction, so the Flows below re-query once the row is committed.
   */
  public override suspend fun insert(message: GroupMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMessageEntity.insert(_connection, message)
  }

  public override fun observe(groupId: String): Flow<List<GroupMessageEntity>> {
    val _sql: String = "SELECT * FROM group_messages WHERE groupId = ? ORDER BY tsMs ASC"
    // The table list tells the Flow which table's changes trigger a re-query, and false means the
    // read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Positions are looked up by name once per run before stepping, so the loop reads the
        // right field whatever order SELECT * returns the columns in; a missing column throws
        // here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderPubKey: Int = getColumnIndexOrThrow(_stmt, "senderPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(_columnIndexOfSenderPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          _item = GroupMessageEntity(_tmpId,_tmpGroupId,_tmpSenderPubKey,_tmpPlaintext,_tmpAttachmentJson,_tmpTsMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWindow(groupId: String, limit: Int): Flow<List<GroupMessageEntity>> {
    // Returns at most limit messages, newest first, so a caller wanting chronological order must
    // reverse the list. For example, with tsMs values 10, 20, 20 and 30 and a limit of 2, it
    // yields the 30 row and then whichever 20 row has the higher rowid.
    val _sql: String = "SELECT * FROM group_messages WHERE groupId = ? ORDER BY tsMs DESC, rowid DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        // limit is widened to a long for binding; a limit of 0 yields an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderPubKey: Int = getColumnIndexOrThrow(_stmt, "senderPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(_columnIndexOfSenderPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          _item = GroupMessageEntity(_tmpId,_tmpGroupId,_tmpSenderPubKey,_tmpPlaintext,_tmpAttachmentJson,_tmpTsMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countMessages(groupId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM group_messages WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _result: Int
        // COUNT(*) already gives 0 for an unknown group; if the statement produced no row at all,
        // the result still falls back to 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a long and narrowed to Int to match the Flow's element type.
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

  public override fun observeLatestPerGroup(): Flow<List<GroupMessageEntity>> {
    // The correlated subquery keeps every row whose tsMs equals the maximum for its own group.
    // Each group with at least one message appears, groups with none are absent, and two messages
    // sharing the newest tsMs both come back.
    val _sql: String = "SELECT * FROM group_messages gm WHERE tsMs = (SELECT MAX(tsMs) FROM group_messages WHERE groupId = gm.groupId)"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderPubKey: Int = getColumnIndexOrThrow(_stmt, "senderPubKey")
        val _columnIndexOfPlaintext: Int = getColumnIndexOrThrow(_stmt, "plaintext")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfTsMs: Int = getColumnIndexOrThrow(_stmt, "tsMs")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(_columnIndexOfSenderPubKey)
          val _tmpPlaintext: String
          _tmpPlaintext = _stmt.getText(_columnIndexOfPlaintext)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(_columnIndexOfTsMs)
          _item = GroupMessageEntity(_tmpId,_tmpGroupId,_tmpSenderPubKey,_tmpPlaintext,_tmpAttachmentJson,_tmpTsMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeStamps(): Flow<List<GroupStamp>> {
    // Only three named columns are selected, so they are read by positions 0, 1 and 2 instead of
    // by name; reordering the select list means changing these positions too.
    val _sql: String = "SELECT groupId, senderPubKey, tsMs FROM group_messages"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<GroupStamp> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupStamp
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(0)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(1)
          val _tmpTsMs: Long
          _tmpTsMs = _stmt.getLong(2)
          _item = GroupStamp(_tmpGroupId,_tmpSenderPubKey,_tmpTsMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun normalizeLegacySecondTimestamps() {
    // For example, a stored 1,700,000,000 becomes 1,700,000,000,000, which is above the upper
    // bound, so running the update again leaves it alone; zero and negative values are never
    // touched.
    val _sql: String = "UPDATE group_messages SET tsMs = tsMs * 1000 WHERE tsMs > 0 AND tsMs < 100000000000"
    // Runs as a writable transaction, so any Flow collecting group_messages re-queries after the
    // conversion.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
