/*
 * Implements SignalPreKeyDao for the signal_prekeys table with prepared SQLite statements. The
 * writes, upsert and delete, run through performBlocking in a write transaction. The reads, load,
 * loadAll and count, run read-only without one. Each method prepares its statement on the
 * connection it is handed and closes it in finally. key_id is stored as a 64-bit integer and
 * converted back to Int on read.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL"
)
public class SignalPreKeyDao_Impl(
  __db: RoomDatabase,
) : SignalPreKeyDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSignalPreKeyEntity: EntityInsertAdapter<SignalPreKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalPreKeyEntity = object : EntityInsertAdapter<SignalPreKeyEntity>() {
      // Replaces any existing row with the same key_id, so upsert never fails on a duplicate id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_prekeys` (`key_id`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignalPreKeyEntity) {
        // The Int is widened to Long for binding; load and loadAll narrow it back with toInt,
        // which loses nothing for values written here.
        statement.bindLong(1, entity.keyId.toLong())
        statement.bindBlob(2, entity.record)
      }
    }
  }

  public override fun upsert(entity: SignalPreKeyEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalPreKeyEntity.insert(_connection, entity)
  }

  public override fun load(id: Int): SignalPreKeyEntity? {
    val _sql: String = "SELECT * FROM signal_prekeys WHERE key_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: SignalPreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = SignalPreKeyEntity(_tmpKeyId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun loadAll(): List<SignalPreKeyEntity> {
    val _sql: String = "SELECT * FROM signal_prekeys ORDER BY key_id ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name before stepping, and getColumnIndexOrThrow throws
        // if a column is absent.
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "key_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: MutableList<SignalPreKeyEntity> = mutableListOf()
        // Rows arrive in ascending key_id order from the SQL, so the list keeps that order; an
        // empty table yields an empty list.
        while (_stmt.step()) {
          val _item: SignalPreKeyEntity
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _item = SignalPreKeyEntity(_tmpKeyId,_tmpRecord)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM signal_prekeys"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row even on an empty table, so the else branch returning 0
        // is only a fallback.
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

  public override fun delete(id: Int): Unit {
    val _sql: String = "DELETE FROM signal_prekeys WHERE key_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // A single step() executes the DELETE; deleting a missing id changes no rows and does not
        // throw.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The columns map straight to bindLong and bindBlob, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
