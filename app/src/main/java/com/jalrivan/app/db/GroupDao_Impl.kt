/*
 * Stores and reads group rows in Room's groups table, turning each result row into a GroupEntity
 * by looking up its columns by name. All writes go through one insert adapter that replaces a
 * whole row at once. The suspend methods run once through performSuspending, with flags that mark
 * each call as a read or a write. observeAll and observeById return flows that query again
 * whenever the tables they watch change. There are two ways to remove a group: delete drops the
 * row, while markDeleted keeps it and sets its flag, which only listAll filters on.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every query and write gets its connection from __db; the class keeps no other state.
 */
public class GroupDao_Impl(
  private val __db: RoomDatabase,
) : GroupDao {
  /**
   * Because this is INSERT OR REPLACE, upserting an existing groupId overwrites every column. That
   * includes deleted, so upserting an entity with the default deleted=false brings a soft-deleted
   * group back.
   */
  private val insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity> = object :
      EntityInsertAdapter<GroupEntity>() {
    // The column order here must match bind indexes 1 to 9 below; reordering either one alone
    // shifts values into the wrong columns.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `groups` (`groupId`,`name`,`createdAtMs`,`createdByPubKey`,`stateJson`,`stateSigB64`,`stateVersion`,`myRole`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
      statement.bindText(1, entity.groupId)
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.createdAtMs)
      statement.bindText(4, entity.createdByPubKey)
      statement.bindText(5, entity.stateJson)
      statement.bindText(6, entity.stateSigB64)
      statement.bindLong(7, entity.stateVersion)
      statement.bindText(8, entity.myRole)
      // SQLite has no boolean column type, so the flag is stored as 1 or 0. The readers below
      // treat any nonzero value as true.
      val _tmp: Int = if (entity.deleted) 1 else 0
      statement.bindLong(9, _tmp.toLong())
    }
  }

  /**
   * Runs as a write (isReadOnly false, in a transaction). A duplicate groupId replaces the old row
   * instead of raising a constraint error.
   */
  public override suspend fun upsert(entity: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfGroupEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<GroupEntity>> {
    // This query has no deleted filter, so soft-deleted groups are included. The group with the
    // latest message (or, without messages, the newest createdAtMs) comes first.
    val _sql: String = "SELECT * FROM groups ORDER BY COALESCE((SELECT MAX(tsMs) FROM group_messages WHERE group_messages.groupId = groups.groupId), createdAtMs) DESC"
    // The flow re-runs this query and emits a fresh list whenever the groups or group_messages
    // table is invalidated. Any upsert, delete, markDeleted or new message triggers a new emission.
    return createFlow(__db, false, arrayOf("groups", "group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // getColumnIndexOrThrow throws if a column is missing from the result, so renaming a field
      // in GroupEntity without changing the schema fails here on the first emission.
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateSigB64: Int = getColumnIndexOrThrow(_stmt, "stateSigB64")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // An empty table gives an empty list, never null.
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateSigB64: String
          _tmpStateSigB64 = _stmt.getText(_columnIndexOfStateSigB64)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Reads the stored 0 or 1 as a long and then narrows it; for example, 1 becomes true and
          // 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateSigB64,_tmpStateVersion,_tmpMyRole,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if a getter throws midway, so a bad row does not leak it.
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read that leaves out soft-deleted groups. It has no ORDER BY, so unlike
   * observeAll its order is whatever SQLite returns.
   */
  public override suspend fun listAll(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE deleted = 0"
    // The flags are isReadOnly true and inTransaction false, since this query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateSigB64: Int = getColumnIndexOrThrow(_stmt, "stateSigB64")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateSigB64: String
          _tmpStateSigB64 = _stmt.getText(_columnIndexOfStateSigB64)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateSigB64,_tmpStateVersion,_tmpMyRole,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This flow watches only the groups table, so new messages do not make it emit again. It emits
   * null once the row is deleted, but a soft-deleted row still arrives with deleted=true.
   */
  public override fun observeById(id: String): Flow<GroupEntity?> {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has a single placeholder, so the id is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateSigB64: Int = getColumnIndexOrThrow(_stmt, "stateSigB64")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateSigB64: String
          _tmpStateSigB64 = _stmt.getText(_columnIndexOfStateSigB64)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateSigB64,_tmpStateVersion,_tmpMyRole,_tmpDeleted)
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
   * One-shot form of observeById: it returns null for an unknown id and, like observeById, does
   * not filter out soft-deleted rows.
   */
  public override suspend fun get(id: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCreatedByPubKey: Int = getColumnIndexOrThrow(_stmt, "createdByPubKey")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _columnIndexOfStateSigB64: Int = getColumnIndexOrThrow(_stmt, "stateSigB64")
        val _columnIndexOfStateVersion: Int = getColumnIndexOrThrow(_stmt, "stateVersion")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCreatedByPubKey: String
          _tmpCreatedByPubKey = _stmt.getText(_columnIndexOfCreatedByPubKey)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          val _tmpStateSigB64: String
          _tmpStateSigB64 = _stmt.getText(_columnIndexOfStateSigB64)
          val _tmpStateVersion: Long
          _tmpStateVersion = _stmt.getLong(_columnIndexOfStateVersion)
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpCreatedAtMs,_tmpCreatedByPubKey,_tmpStateJson,_tmpStateSigB64,_tmpStateVersion,_tmpMyRole,_tmpDeleted)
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
   * Removes the row outright. After this, observeById emits null and observeAll emits a list
   * without the group.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM groups WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The number of changed rows is not read, so an id that matches nothing finishes without
        // error and the caller cannot tell it apart from a real delete.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the row and sets deleted to 1, so listAll stops returning it while both observers still
   * do. A later upsert with deleted=false clears the flag again.
   */
  public override suspend fun markDeleted(id: String): Unit {
    val _sql: String = "UPDATE groups SET deleted = 1 WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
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
   * The list is empty because every column is text or a long, and the boolean is converted by hand
   * in bind and in the readers.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
