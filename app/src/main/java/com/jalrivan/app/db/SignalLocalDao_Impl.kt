/*
 * Implements SignalLocalDao against the signal_local table with hand-bound SQL statements. upsert
 * writes one key/value row through an insert adapter inside a write transaction. load runs a
 * read-only parameterised SELECT and maps at most one row back into a SignalLocalEntity. Both go
 * through performBlocking, so callers block until the database work finishes.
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
public class SignalLocalDao_Impl(
  __db: RoomDatabase,
) : SignalLocalDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSignalLocalEntity: EntityInsertAdapter<SignalLocalEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE means a second upsert with an existing key overwrites that row's value
    // instead of failing on the primary key.
    this.__insertAdapterOfSignalLocalEntity = object : EntityInsertAdapter<SignalLocalEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_local` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignalLocalEntity) {
        statement.bindText(1, entity.key)
        statement.bindBlob(2, entity.value)
      }
    }
  }

  public override fun upsert(entity: SignalLocalEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalLocalEntity.insert(_connection, entity)
  }

  public override fun load(key: String): SignalLocalEntity? {
    val _sql: String = "SELECT * FROM signal_local WHERE `key` = ?"
    // Runs read-only and outside a transaction; the statement is closed in finally even if binding
    // or the column lookup throws.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: SignalLocalEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: ByteArray
          _tmpValue = _stmt.getBlob(_columnIndexOfValue)
          _result = SignalLocalEntity(_tmpKey,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
