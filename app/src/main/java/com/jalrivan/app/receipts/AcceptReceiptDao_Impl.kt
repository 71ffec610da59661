/*
 * Implements AcceptReceiptDao over a RoomDatabase. Writes go through one shared insert adapter
 * that holds an INSERT OR REPLACE statement, while reads and deletes each prepare their own SQL on
 * a connection lent by performSuspending or performBlocking. The suspending methods suspend the
 * caller, and the blocking ones run on the calling thread. Every prepared statement is closed in a
 * finally block, so a failing bind or step still releases it. Rows become AcceptReceiptEntity
 * objects by looking up column indexes by name and then reading each column in constructor order.
 */
package com.jalrivan.app.receipts

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("SuspiciousIntrinsics", "UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class AcceptReceiptDao_Impl(
    __db: RoomDatabase,
) : AcceptReceiptDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfAcceptReceiptEntity: EntityInsertAdapter<AcceptReceiptEntity>

    init {
        this.__db = __db
        // The adapter is built once per DAO instance and reused by both upsert and insertAll.
        this.__insertAdapterOfAcceptReceiptEntity = object : EntityInsertAdapter<AcceptReceiptEntity>() {
            // OR REPLACE deletes any row with the same receiver_pub, sender_pub and direction and
            // inserts the new one, so repeated writes overwrite instead of failing on the primary
            // key.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `accept_receipts` (`receiver_pub`,`sender_pub`,`direction`,`issued_at`,`signature`) VALUES (?,?,?,?,?)"

            // Placeholder indexes start at 1 and must follow the column list in createQuery, or
            // values land in the wrong columns. issued_at is bound as a 64-bit integer and
            // signature as a blob.
            protected override fun bind(statement: SQLiteStatement, entity: AcceptReceiptEntity) {
                statement.bindText(1, entity.receiver_pub)
                statement.bindText(2, entity.sender_pub)
                statement.bindText(3, entity.direction)
                statement.bindLong(4, entity.issued_at)
                statement.bindBlob(5, entity.signature)
            }
        }
    }

    /**
     * The flags mean not read-only and in a transaction, so the insert runs in a write transaction
     * that rolls back if it throws.
     */
    public override suspend fun upsert(entity: AcceptReceiptEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAcceptReceiptEntity.insert(_connection, entity)
    }

    /**
     * The list overload inserts every row inside one transaction, so either all rows are stored or
     * none are; an empty list writes nothing.
     */
    public override fun insertAll(rows: List<AcceptReceiptEntity>): Unit = performBlocking(__db, false, true) { _connection ->
        __insertAdapterOfAcceptReceiptEntity.insert(_connection, rows)
    }

    public override suspend fun get(
        receiver: String,
        sender: String,
        direction: String,
    ): AcceptReceiptEntity? {
        val _sql: String = "SELECT * FROM accept_receipts WHERE receiver_pub = ? AND sender_pub = ? AND direction = ? LIMIT 1"
        // The read is read-only and outside a transaction. The three keys are bound to
        // placeholders 1 to 3 in the order of the WHERE clause.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, receiver)
                _argIndex = 2
                _stmt.bindText(_argIndex, sender)
                _argIndex = 3
                _stmt.bindText(_argIndex, direction)
                // SELECT * leaves column order to the table, so indexes are resolved by name; a
                // missing column throws instead of reading the wrong field.
                val _columnIndexOfReceiverPub: Int = getColumnIndexOrThrow(_stmt, "receiver_pub")
                val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issued_at")
                val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
                val _result: AcceptReceiptEntity?
                if (_stmt.step()) {
                    val _tmpReceiverPub: String
                    _tmpReceiverPub = _stmt.getText(_columnIndexOfReceiverPub)
                    val _tmpSenderPub: String
                    _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
                    val _tmpDirection: String
                    _tmpDirection = _stmt.getText(_columnIndexOfDirection)
                    val _tmpIssuedAt: Long
                    _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
                    val _tmpSignature: ByteArray
                    _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
                    _result = AcceptReceiptEntity(_tmpReceiverPub,_tmpSenderPub,_tmpDirection,_tmpIssuedAt,_tmpSignature)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun findAll(): List<AcceptReceiptEntity> {
        val _sql: String = "SELECT * FROM accept_receipts"
        // Unlike get, this blocks the calling thread and walks every row.
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfReceiverPub: Int = getColumnIndexOrThrow(_stmt, "receiver_pub")
                val _columnIndexOfSenderPub: Int = getColumnIndexOrThrow(_stmt, "sender_pub")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issued_at")
                val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
                val _result: MutableList<AcceptReceiptEntity> = mutableListOf<AcceptReceiptEntity>()
                // Each step advances one row. An empty table yields an empty list, never null.
                while (_stmt.step()) {
                    val _item: AcceptReceiptEntity
                    val _tmpReceiverPub: String
                    _tmpReceiverPub = _stmt.getText(_columnIndexOfReceiverPub)
                    val _tmpSenderPub: String
                    _tmpSenderPub = _stmt.getText(_columnIndexOfSenderPub)
                    val _tmpDirection: String
                    _tmpDirection = _stmt.getText(_columnIndexOfDirection)
                    val _tmpIssuedAt: Long
                    _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
                    val _tmpSignature: ByteArray
                    _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
                    _item = AcceptReceiptEntity(_tmpReceiverPub,_tmpSenderPub,_tmpDirection,_tmpIssuedAt,_tmpSignature)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun delete(receiver: String, sender: String): Unit {
        val _sql: String = "DELETE FROM accept_receipts WHERE receiver_pub = ? AND sender_pub = ?"
        // A write transaction, as in upsert. Deleting a pair that has no rows completes without
        // error.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, receiver)
                _argIndex = 2
                _stmt.bindText(_argIndex, sender)
                // A single step runs the DELETE; the returned flag is ignored because a DELETE
                // produces no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun deleteAll() {
        val _sql: String = "DELETE FROM accept_receipts"
        // Blocking, in a write transaction, and stepped once like delete.
        return performBlocking(__db, false, true) { _connection ->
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
         * Empty because every column maps straight to SQLite text, integer or blob, so no type
         * converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
