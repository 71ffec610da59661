/*
 * Maps RevocationEntity objects to and from rows of the revocations table through a RoomDatabase.
 * Writes run in a write transaction, and one-shot reads run on a read-only connection outside a
 * transaction. Suspend methods go through performSuspending and the rest block the caller through
 * performBlocking. Both insert paths share one adapter whose statement replaces any row with the
 * same revoker and sender pair. Each read binds its arguments, finds columns by name, steps
 * through the rows and closes its statement in finally.
 */
package com.jalrivan.app.receipts

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint:standard:ktlint")
internal class RevocationDao_Impl(
  __db: RoomDatabase,
) : RevocationDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsert and insertAll, so both write paths bind the same four
   * columns in the same order.
   */
  private val __insertAdapterOfRevocationEntity: EntityInsertAdapter<RevocationEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfRevocationEntity =
      object : EntityInsertAdapter<RevocationEntity>() {
        // With (revoker_pub, sender_pub) as the primary key, REPLACE turns a second insert for the
        // same pair into an overwrite: saving A to B at 100 and then at 200 leaves one row with
        // revoked_at 200.
        protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `revocations` (`revoker_pub`,`sender_pub`,`revoked_at`,`signature`) VALUES (?,?,?,?)"

        protected override fun bind(
          statement: SQLiteStatement,
          entity: RevocationEntity,
        ) {
          // Placeholder positions 1 to 4 follow the column list in the query above; changing one
          // order without the other would store values in the wrong columns.
          statement.bindText(1, entity.revoker_pub)
          statement.bindText(2, entity.sender_pub)
          statement.bindLong(3, entity.revoked_at)
          statement.bindBlob(4, entity.signature)
        }
      }
  }

  /**
   * Suspends until the entity is written in a write transaction, overwriting any row for the same
   * pair.
   */
  public override suspend fun upsert(entity: RevocationEntity) {
    performSuspending(this.__db, false, true) { _connection ->
      this.__insertAdapterOfRevocationEntity.insert(_connection, entity)
    }
  }

  /**
   * Inserts the whole list in one write transaction while blocking the calling thread; a later
   * entry with the same pair as an earlier one replaces it.
   */
  public override fun insertAll(rows: List<RevocationEntity>) {
    performBlocking(this.__db, false, true) { _connection ->
      this.__insertAdapterOfRevocationEntity.insert(_connection, rows)
    }
  }

  /**
   * Returns the row for the exact revoker and sender pair, or null when none exists; LIMIT 1 only
   * caps a result that the primary key already keeps to one row.
   */
  public override suspend fun get(
    revoker: String,
    sender: String,
  ): RevocationEntity? =
    performSuspending(this.__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM revocations WHERE revoker_pub = ? AND sender_pub = ? LIMIT 1"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, revoker)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        // Column positions are looked up by name, so the mapping below does not depend on the
        // column order that SELECT * yields; a missing column throws before any row is read.
        val _columnIndexOfRevokerPub: Int = getColumnIndexOrThrow(_stmt, "revoker_pub")
        val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revoked_at")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _result: RevocationEntity?
        if (_stmt.step()) {
          val _tmpRevokerPub: String
          _tmpRevokerPub = _stmt.getText(_columnIndexOfRevokerPub)
          val _tmpSenderPub: String
          _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
          val _tmpRevokedAt: Long
          _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          _result = RevocationEntity(_tmpRevokerPub, _tmpSenderPub, _tmpRevokedAt, _tmpSignature)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }

  /**
   * Returns a Flow that runs the query when collected and again whenever the revocations table is
   * written, emitting the revoker's rows newest first, or an empty list when there are none.
   */
  public override fun observeByRevoker(revoker: String): Flow<List<RevocationEntity>> {
    val _sql: String = "SELECT * FROM revocations WHERE revoker_pub = ? ORDER BY revoked_at DESC"
    return createFlow(
      this.__db,
      false,
      arrayOf<String>("revocations"),
    ) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, revoker)
        val _columnIndexOfRevokerPub: Int = getColumnIndexOrThrow(_stmt, "revoker_pub")
        val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revoked_at")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _result: MutableList<RevocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RevocationEntity
          val _tmpRevokerPub: String
          _tmpRevokerPub = _stmt.getText(_columnIndexOfRevokerPub)
          val _tmpSenderPub: String
          _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
          val _tmpRevokedAt: Long
          _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          _item = RevocationEntity(_tmpRevokerPub, _tmpSenderPub, _tmpRevokedAt, _tmpSignature)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same query and order as observeByRevoker: rows with revoked_at 100, 300
   * and 200 come back as 300, 200, 100.
   */
  public override suspend fun loadAll(revoker: String): List<RevocationEntity> {
    val _sql: String = "SELECT * FROM revocations WHERE revoker_pub = ? ORDER BY revoked_at DESC"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, revoker)
        val _columnIndexOfRevokerPub: Int = getColumnIndexOrThrow(_stmt, "revoker_pub")
        val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revoked_at")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _result: MutableList<RevocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RevocationEntity
          val _tmpRevokerPub: String
          _tmpRevokerPub = _stmt.getText(_columnIndexOfRevokerPub)
          val _tmpSenderPub: String
          _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
          val _tmpRevokedAt: Long
          _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          _item = RevocationEntity(_tmpRevokerPub, _tmpSenderPub, _tmpRevokedAt, _tmpSignature)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row for all revokers, with no ORDER BY, and blocks the caller; an empty table
   * gives an empty list.
   */
  public override fun findAll(): List<RevocationEntity> {
    val _sql: String = "SELECT * FROM revocations"
    return performBlocking(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRevokerPub: Int = getColumnIndexOrThrow(_stmt, "revoker_pub")
        val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revoked_at")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _result: MutableList<RevocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RevocationEntity
          val _tmpRevokerPub: String
          _tmpRevokerPub = _stmt.getText(_columnIndexOfRevokerPub)
          val _tmpSenderPub: String
          _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
          val _tmpRevokedAt: Long
          _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          _item = RevocationEntity(_tmpRevokerPub, _tmpSenderPub, _tmpRevokedAt, _tmpSignature)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes at most the one row for the pair inside a write transaction; when no row matches, the
   * step changes nothing and no error is raised.
   */
  public override suspend fun delete(
    revoker: String,
    sender: String,
  ) {
    performSuspending(this.__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM revocations WHERE revoker_pub = ? AND sender_pub = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, revoker)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the table for every revoker in one blocking write transaction, which also makes active
   * observeByRevoker flows run their query again.
   */
  public override fun deleteAll() {
    performBlocking(this.__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM revocations"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to a String, Long or
     * ByteArray.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
