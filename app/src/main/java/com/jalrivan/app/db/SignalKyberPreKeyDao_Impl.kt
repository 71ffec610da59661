/*
 * Implements SignalKyberPreKeyDao on signal_kyber_prekeys, using prepared statements through the
 * shared RoomDatabase. Writes (upsert, delete) run through performBlocking inside a write
 * transaction, and reads (load, listAll, contains) use a read-only connection without one. Key ids
 * are Int in Kotlin but are bound and read as SQLite 64-bit integers, converted with toLong and
 * toInt. Every statement is closed in finally, even when a step or column lookup throws.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = arrayOf("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"))
class SignalKyberPreKeyDao_Impl(
  __db: RoomDatabase,
) : SignalKyberPreKeyDao {
  /**
   * Database handle shared by the insert adapter and every query.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfSignalKyberPreKeyEntity: EntityInsertAdapter<SignalKyberPreKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalKyberPreKeyEntity = object : EntityInsertAdapter<SignalKyberPreKeyEntity>() {
      // An existing key_id row is replaced as a whole by the new record and timestamp.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_kyber_prekeys` (`key_id`,`record`,`timestamp`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignalKyberPreKeyEntity) {
        // The Int id is widened to Long for binding; reads narrow it back with toInt.
        statement.bindLong(1, entity.keyId.toLong())
        statement.bindBlob(2, entity.record)
        statement.bindLong(3, entity.timestamp)
      }
    }
  }

  public override fun upsert(entity: SignalKyberPreKeyEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalKyberPreKeyEntity.insert(_connection, entity)
  }

  /**
   * key_id is the primary key, so this yields one row or null when the id is absent.
   */
  public override fun load(id: Int): SignalKyberPreKeyEntity? {
    val _sql: String = "SELECT * FROM signal_kyber_prekeys WHERE key_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Columns are looked up by name because SELECT * follows the schema order; a missing
        // column throws.
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: SignalKyberPreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          // toInt keeps the low 32 bits; ids written through upsert started as Int, so they come
          // back unchanged.
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = SignalKyberPreKeyEntity(_tmpKeyId,_tmpRecord,_tmpTimestamp)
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
   * Loads the whole table into memory, newest timestamp first; rows with equal timestamps have no
   * fixed order, and an empty table gives an empty list.
   */
  public override fun listAll(): List<SignalKyberPreKeyEntity> {
    val _sql: String = "SELECT * FROM signal_kyber_prekeys ORDER BY timestamp DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<SignalKyberPreKeyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SignalKyberPreKeyEntity
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = SignalKyberPreKeyEntity(_tmpKeyId,_tmpRecord,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always produces one row holding 0 or 1; the else branch returns false if step reports
   * no row.
   */
  public override fun contains(id: Int): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM signal_kyber_prekeys WHERE key_id = ?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only value the EXISTS query selects.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the prekey with this id; an absent id changes nothing.
   */
  public override fun delete(id: Int) {
    val _sql: String = "DELETE FROM signal_kyber_prekeys WHERE key_id = ?"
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
     * Empty because key_id, record and timestamp need no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
