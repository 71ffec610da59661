/*
 * Stores and reads channel rows in the `channels` table through a Room database. Writes go through
 * `upsert`, `delete` and `markDeleted`, and each runs inside a write transaction borrowed with
 * `performBlocking`. Reads come in two kinds: `get` and `listAll` return a result once, while
 * `observeById` and `observeAll` return Flows that run the same query again whenever `channels`
 * changes. Every read maps result columns by name into the eleven-argument `ChannelEntity`
 * constructor. The two booleans are stored as 0/1 integers, and `avatarRef` is the only column
 * that may hold SQL NULL.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ChannelDao_Impl(
  __db: RoomDatabase,
) : ChannelDao {
  /**
   * Every method gets its connection from this database through `performBlocking` or `createFlow`.
   * No connection or statement is kept between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by each `upsert`. Its SQL has eleven placeholders, and `bind`
   * fills them by position.
   */
  private val __insertAdapterOfChannelEntity: EntityInsertAdapter<ChannelEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelEntity = object : EntityInsertAdapter<ChannelEntity>() {
      // On a conflict, OR REPLACE makes SQLite remove the old row and insert the new one. The
      // stored row therefore takes every column from the entity passed in, and nothing is merged
      // with what was there before.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channels` (`channelId`,`name`,`description`,`avatarRef`,`createdAtMs`,`createdByPubKey`,`stateJson`,`stateVersion`,`commentsEnabled`,`myRole`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and follow the column list in `createQuery`. If either side
      // is reordered without the other, values are written into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        val _tmpAvatarRef: String? = entity.avatarRef
        // A null `avatarRef` is bound as SQL NULL rather than as text, so reads can tell "no
        // avatar" apart from any string.
        if (_tmpAvatarRef == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAvatarRef)
        }
        statement.bindLong(5, entity.createdAtMs)
        statement.bindText(6, entity.createdByPubKey)
        statement.bindText(7, entity.stateJson)
        statement.bindLong(8, entity.stateVersion)
        // `true` is stored as 1 and `false` as 0. Reads turn any nonzero value back into `true`.
        val _tmp: Int = if (entity.commentsEnabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.myRole)
        val _tmp_1: Int = if (entity.deleted) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. Calling this twice with the same
   * entity leaves one row, because the second insert replaces the first.
   */
  public override fun upsert(c: ChannelEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfChannelEntity.insert(_connection, c)
  }

  /**
   * Returns the row whose `channelId` equals `id`, or null when none matches. A row flagged
   * deleted is still returned. The statement is closed in `finally`, even if binding or mapping
   * throws.
   */
  public override fun get(id: String): ChannelEntity? {
    val _sql: String = "SELECT * FROM channels WHERE channelId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name instead of being assumed from the table layout.
        // If a named column is missing from the result, `getColumnIndexOrThrow` throws before any
        // row is read.
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarRef: Int = getColumnIndexOrThrow(_stmt, "avatarRef")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfCommentsEnabled: Int = getColumnIndexOrThrow(_stmt, "commentsEnabled")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatarRef: String?
          if (_stmt.isNull(_columnIndexOfAvatarRef)) {
            _tmpAvatarRef = null
          } else {
            _tmpAvatarRef = _stmt.getText(_columnIndexOfAvatarRef)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpCommentsEnabled: Boolean
          val _tmp: Int
          // The stored integer is read as a Long, narrowed to Int and compared with 0. For
          // example, 1 gives `true` and 0 gives `false`.
          _tmp = _stmt.getLong(_columnIndexOfCommentsEnabled).toInt()
          _tmpCommentsEnabled = _tmp != 0
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          // Arguments are passed by position, so their order must match `ChannelEntity`'s
          // constructor parameters.
          _result = ChannelEntity(_tmpChannelId,_tmpName,_tmpDescription,_tmpAvatarRef,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateVersion,_tmpCommentsEnabled,_tmpMyRole,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current row when collected, then again after each change to `channels`. It emits
   * null while no row matches, for example after `delete`. After `markDeleted` the row is still
   * emitted, with `deleted` set to true.
   */
  public override fun observeById(id: String): Flow<ChannelEntity?> {
    val _sql: String = "SELECT * FROM channels WHERE channelId = ?"
    // The table list names what triggers a new query. If this query ever reads another table, that
    // table must be added here or the Flow will not see its changes.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarRef: Int = getColumnIndexOrThrow(_stmt, "avatarRef")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfCommentsEnabled: Int = getColumnIndexOrThrow(_stmt, "commentsEnabled")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatarRef: String?
          if (_stmt.isNull(_columnIndexOfAvatarRef)) {
            _tmpAvatarRef = null
          } else {
            _tmpAvatarRef = _stmt.getText(_columnIndexOfAvatarRef)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpCommentsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCommentsEnabled).toInt()
          _tmpCommentsEnabled = _tmp != 0
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _result = ChannelEntity(_tmpChannelId,_tmpName,_tmpDescription,_tmpAvatarRef,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateVersion,_tmpCommentsEnabled,_tmpMyRole,_tmpDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, including those flagged deleted. There is no ORDER BY, so the order is
   * whatever SQLite yields. An empty table gives an empty list.
   */
  public override fun listAll(): List<ChannelEntity> {
    val _sql: String = "SELECT * FROM channels"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarRef: Int = getColumnIndexOrThrow(_stmt, "avatarRef")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfCommentsEnabled: Int = getColumnIndexOrThrow(_stmt, "commentsEnabled")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<ChannelEntity> = mutableListOf()
        // Each `step` that returns true adds one entity. The loop stops when `step` reports no
        // more rows.
        while (_stmt.step()) {
          val _item: ChannelEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatarRef: String?
          if (_stmt.isNull(_columnIndexOfAvatarRef)) {
            _tmpAvatarRef = null
          } else {
            _tmpAvatarRef = _stmt.getText(_columnIndexOfAvatarRef)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpCommentsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCommentsEnabled).toInt()
          _tmpCommentsEnabled = _tmp != 0
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _item = ChannelEntity(_tmpChannelId,_tmpName,_tmpDescription,_tmpAvatarRef,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateVersion,_tmpCommentsEnabled,_tmpMyRole,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole table again after any write to `channels`, including `upsert`, `delete` and
   * `markDeleted`. Each emission is a fresh list built by a full query.
   */
  public override fun observeAll(): Flow<List<ChannelEntity>> {
    val _sql: String = "SELECT * FROM channels"
    // `false` runs the query outside a transaction, and the only table observed is `channels`.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAvatarRef: Int = getColumnIndexOrThrow(_stmt, "avatarRef")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfCommentsEnabled: Int = getColumnIndexOrThrow(_stmt, "commentsEnabled")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<ChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpAvatarRef: String?
          if (_stmt.isNull(_columnIndexOfAvatarRef)) {
            _tmpAvatarRef = null
          } else {
            _tmpAvatarRef = _stmt.getText(_columnIndexOfAvatarRef)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpCommentsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCommentsEnabled).toInt()
          _tmpCommentsEnabled = _tmp != 0
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _item = ChannelEntity(_tmpChannelId,_tmpName,_tmpDescription,_tmpAvatarRef,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateVersion,_tmpCommentsEnabled,_tmpMyRole,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row outright. An `id` that matches nothing changes no rows and raises no error.
   */
  public override fun delete(id: String) {
    val _sql: String = "DELETE FROM channels WHERE channelId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single `step` executes the DELETE. It produces no result rows, so nothing is read
        // back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the row and only sets `deleted` to 1, so the row still reaches `get` and both list
   * methods. Calling it again changes nothing further. A later `upsert` with `deleted` = false
   * clears the flag, because REPLACE writes every column.
   */
  public override fun markDeleted(id: String) {
    val _sql: String = "UPDATE channels SET deleted = 1 WHERE channelId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every `ChannelEntity` field is a String, Long or Boolean, and these
   * are bound and read directly without converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
