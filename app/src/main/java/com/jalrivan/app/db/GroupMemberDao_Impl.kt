/*
 * Stores and reads the members of a group in the group_members table. The constructor builds one
 * insert adapter that every insertAll call reuses. list and deleteAll each prepare their own
 * statement and always close it in a finally block. Writes run writable inside a transaction and
 * reads run read-only, each through the database's suspending helper, so callers need no
 * particular call order.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class GroupMemberDao_Impl(
  __db: RoomDatabase,
) : GroupMemberDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      // The key is groupId plus pubKey, so adding a member who already exists in that group
      // overwrites their role, addedAtMs and addedByPubKey instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_members` (`groupId`,`pubKey`,`role`,`addedAtMs`,`addedByPubKey`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.pubKey)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.addedAtMs)
        statement.bindText(5, entity.addedByPubKey)
      }
    }
  }

  /**
   * The whole list goes in one transaction, so a failure partway leaves none of the batch written;
   * an empty list writes nothing.
   */
  public override suspend fun insertAll(members: List<GroupMemberEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, members)
  }

  /**
   * No ORDER BY is given, so members come back in whatever order SQLite yields; an unknown groupId
   * gives an empty list.
   */
  public override suspend fun list(groupId: String): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Indexes are resolved by name once before the loop because SELECT * follows the table
        // layout; a missing column throws here rather than filling the wrong field.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfPubKey: Int = getColumnIndexOrThrow(_stmt, "pubKey")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfAddedAtMs: Int = getColumnIndexOrThrow(_stmt, "addedAtMs")
        val _columnIndexOfAddedByPubKey: Int = getColumnIndexOrThrow(_stmt, "addedByPubKey")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpPubKey: String
          _tmpPubKey = _stmt.getText(_columnIndexOfPubKey)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpAddedAtMs: Long
          _tmpAddedAtMs = _stmt.getLong(_columnIndexOfAddedAtMs)
          val _tmpAddedByPubKey: String
          _tmpAddedByPubKey = _stmt.getText(_columnIndexOfAddedByPubKey)
          _item = GroupMemberEntity(_tmpGroupId,_tmpPubKey,_tmpRole,_tmpAddedAtMs,_tmpAddedByPubKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every member row for groupId in one write transaction; a group with no members changes
   * nothing.
   */
  public override suspend fun deleteAll(groupId: String) {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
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
