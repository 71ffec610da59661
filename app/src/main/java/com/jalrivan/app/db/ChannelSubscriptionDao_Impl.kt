/*
 * Implements ChannelSubscriptionDao with hand-bound SQL run through Room's performBlocking helper
 * on the given database. Writes go through one insert adapter built once in init, whose INSERT OR
 * REPLACE statement binds the four entity fields by position. Reads prepare a statement, resolve
 * column indexes by name, step through rows to build entities, and close the statement in finally
 * even when reading throws. Each call blocks the calling thread until its connection work
 * finishes.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class ChannelSubscriptionDao_Impl(
  __db: RoomDatabase,
) : ChannelSubscriptionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChannelSubscriptionEntity: EntityInsertAdapter<ChannelSubscriptionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelSubscriptionEntity = object : EntityInsertAdapter<ChannelSubscriptionEntity>() {
      // Column order here must match bind indexes 1 to 4 below; REPLACE removes any existing row
      // with the same channelId before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `channel_subscriptions` (`channelId`,`hnAddr`,`subscribedAtMs`,`lastSinceMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelSubscriptionEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.hnAddr)
        statement.bindLong(3, entity.subscribedAtMs)
        statement.bindLong(4, entity.lastSinceMs)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (readOnly false, inTransaction true).
   */
  public override fun upsert(s: ChannelSubscriptionEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfChannelSubscriptionEntity.insert(_connection, s)
  }

  public override fun `get`(id: String): ChannelSubscriptionEntity? {
    val _sql: String = "SELECT * FROM channel_subscriptions WHERE channelId = ?"
    // Read-only and outside a transaction; the lambda's result becomes the return value.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name, so SELECT * column order does not matter, and a missing
        // column throws instead of reading the wrong field.
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfHnAddr: Int = getColumnIndexOrThrow(_stmt, "hnAddr")
        val _columnIndexOfSubscribedAtMs: Int = getColumnIndexOrThrow(_stmt, "subscribedAtMs")
        val _columnIndexOfLastSinceMs: Int = getColumnIndexOrThrow(_stmt, "lastSinceMs")
        val _result: ChannelSubscriptionEntity?
        if (_stmt.step()) {
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpHnAddr: String
          _tmpHnAddr = _stmt.getText(_columnIndexOfHnAddr)
          val _tmpSubscribedAtMs: Long
          _tmpSubscribedAtMs = _stmt.getLong(_columnIndexOfSubscribedAtMs)
          val _tmpLastSinceMs: Long
          _tmpLastSinceMs = _stmt.getLong(_columnIndexOfLastSinceMs)
          _result = ChannelSubscriptionEntity(_tmpChannelId,_tmpHnAddr,_tmpSubscribedAtMs,_tmpLastSinceMs)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listAll(): List<ChannelSubscriptionEntity> {
    val _sql: String = "SELECT * FROM channel_subscriptions"
    // Same read pattern as get, but loops over every row; an empty table yields an empty list,
    // never null.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfHnAddr: Int = getColumnIndexOrThrow(_stmt, "hnAddr")
        val _columnIndexOfSubscribedAtMs: Int = getColumnIndexOrThrow(_stmt, "subscribedAtMs")
        val _columnIndexOfLastSinceMs: Int = getColumnIndexOrThrow(_stmt, "lastSinceMs")
        val _result: MutableList<ChannelSubscriptionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelSubscriptionEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpHnAddr: String
          _tmpHnAddr = _stmt.getText(_columnIndexOfHnAddr)
          val _tmpSubscribedAtMs: Long
          _tmpSubscribedAtMs = _stmt.getLong(_columnIndexOfSubscribedAtMs)
          val _tmpLastSinceMs: Long
          _tmpLastSinceMs = _stmt.getLong(_columnIndexOfLastSinceMs)
          _item = ChannelSubscriptionEntity(_tmpChannelId,_tmpHnAddr,_tmpSubscribedAtMs,_tmpLastSinceMs)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM channel_subscriptions WHERE channelId = ?"
    // Like upsert, this runs writable inside a transaction; deleting an absent id changes nothing
    // and raises no error.
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step executes the DELETE; it produces no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are required because every column maps directly to String or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
