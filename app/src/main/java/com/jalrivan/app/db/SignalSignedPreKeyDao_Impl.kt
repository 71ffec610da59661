/*
 * Stores and reads signed pre-key rows in the `signal_signed_prekeys` table through Room,
 * converting each row's `key_id`, `record` blob and `timestamp` to and from
 * `SignalSignedPreKeyEntity`. Writes run on a writable connection inside a transaction, and reads
 * run on a read-only connection without one. Each query method prepares its statement, binds
 * arguments, steps through the rows and closes the statement in `finally`, even when a step
 * throws. The only state kept between calls is the database and one reusable insert adapter.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
public class SignalSignedPreKeyDao_Impl(
  __db: RoomDatabase,
) : SignalSignedPreKeyDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSignalSignedPreKeyEntity: EntityInsertAdapter<SignalSignedPreKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalSignedPreKeyEntity = object : EntityInsertAdapter<SignalSignedPreKeyEntity>() {
      // INSERT OR REPLACE makes an insert with an existing `key_id` overwrite that row, so
      // upserting key 5 twice leaves one row holding the second record and timestamp.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_signed_prekeys` (`key_id`,`record`,`timestamp`) VALUES (?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: SignalSignedPreKeyEntity) {
        // Bind positions are 1-based and must follow the column order in the query above; `keyId`
        // is widened because SQLite stores integers as 64-bit.
        statement.bindLong(1, entity.keyId.toLong())
        statement.bindBlob(2, entity.record)
        statement.bindLong(3, entity.timestamp)
      }
    }
  }

  /**
   * The flags request a writable connection (not read-only) and run the insert inside a
   * transaction.
   */
  public override fun upsert(entity: SignalSignedPreKeyEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalSignedPreKeyEntity.insert(_connection, entity)
  }

  public override fun load(id: Int): SignalSignedPreKeyEntity? {
    val _sql: String = "SELECT * FROM signal_signed_prekeys WHERE key_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Columns are looked up by name, and the lookup throws if one is absent, so the column
        // order of `SELECT *` does not matter.
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: SignalSignedPreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          // The value was stored as a 64-bit integer, so it is narrowed back to `Int` here.
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = SignalSignedPreKeyEntity(_tmpKeyId,_tmpRecord,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listAll(): List<SignalSignedPreKeyEntity> {
    // Rows come back newest first, and an empty table gives an empty list.
    val _sql: String = "SELECT * FROM signal_signed_prekeys ORDER BY timestamp DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<SignalSignedPreKeyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SignalSignedPreKeyEntity
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = SignalSignedPreKeyEntity(_tmpKeyId,_tmpRecord,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteOlderThan(ts: Long): Unit {
    // The comparison is strict, so with `ts` = 1000 a row stamped 999 is removed and one stamped
    // 1000 stays.
    val _sql: String = "DELETE FROM signal_signed_prekeys WHERE timestamp < ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        // One step runs the delete; matching no rows is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(id: Int): Unit {
    val _sql: String = "DELETE FROM signal_signed_prekeys WHERE key_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed because every column maps directly to an integer or a blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
