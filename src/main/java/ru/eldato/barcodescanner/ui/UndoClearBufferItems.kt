/*
 * Reinserts cleared buffer rows from barcode, serial and quantity triples. All inserts run in one
 * transaction, so an exception rolls back all of them.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.transaction

class UndoClearBufferItems(private val undoData: List<Triple<String, String?, Int?>>) : Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) = db.transaction {
        undoData.forEach {
            insert("buffer", "barcode" to it.first, "serial" to it.second, "quantity" to it.third)
        }
    }
}
