/*
 * Empties the buffer table after reading its barcode, serial and quantity rows, which are posted
 * to the model for undo.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

internal class ClearBufferQuery(val model: MainViewModel) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val rows = db.select("buffer", "barcode", "serial", "quantity")
                .parseList(rowParser(BufferRowTriple))
        // Reading has to come first, since nothing remains after this delete.
        db.delete("buffer")
        model._undoCleanData.postValue(rows)
    }
}
