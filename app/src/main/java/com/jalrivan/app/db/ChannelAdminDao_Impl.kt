/*
 * Implements ChannelAdminDao with Room's performBlocking, so each call holds the calling thread
 * until SQLite finishes. The insert adapter is created once in the constructor and reused. upsert
 * and deleteByChannel run as write transactions, and listByChannel reads without one, mapping each
 * row to a ChannelAdminEntity.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class ChannelAdminDao_Impl(
  __db: RoomDatabase,
) : ChannelAdminDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChannelAdminEntity: EntityInsertAdapter<ChannelAdminEntity>
  init {
    this.__db = __db
    // Because channelId and pubKey together form the primary key, replacing an existing pair
    // rewrites an identical row, so a repeated upsert leaves one row and raises no error.
    this.__insertAdapterOfChannelAdminEntity = object : EntityInsertAdapter<ChannelAdminEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channel_admins` (`channelId`,`pubKey`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelAdminEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.pubKey)
      }
    }
  }

  public override fun upsert(a: ChannelAdminEntity): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfChannelAdminEntity.insert(_connection, a)
  }

  public override fun listByChannel(id: String): List<ChannelAdminEntity> {
    // No ORDER BY, so the admins come back in whatever order SQLite scans them; an unknown channel
    // gives an empty list.
    val _sql: String = "SELECT * FROM channel_admins WHERE channelId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfPubKey: Int = getColumnIndexOrThrow(_stmt, "pubKey")
        val _result: MutableList<ChannelAdminEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelAdminEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpPubKey: String
          _tmpPubKey = _stmt.getText(_columnIndexOfPubKey)
          _item = ChannelAdminEntity(_tmpChannelId,_tmpPubKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByChannel(id: String): Unit {
    val _sql: String = "DELETE FROM channel_admins WHERE channelId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step executes the DELETE; no row count is returned, so deleting for a channel with
        // no admins simply does nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No converters are needed because both columns are plain text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
