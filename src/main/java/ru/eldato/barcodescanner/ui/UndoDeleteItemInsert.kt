/*
 * Puts a deleted buffer row back under its former id, which keeps its place in the list ordered by
 * id. It returns the row id, or -1 if the insert fails.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.insert

class UndoDeleteItemInsert(private val item: BufferListRow) : Function1<SQLiteDatabase, Long> {
    override fun invoke(db: SQLiteDatabase): Long =
            db.insert("buffer", "id" to item.id, "barcode" to item.barcode, "serial" to item.serial, "quantity" to item.quantity)
}
