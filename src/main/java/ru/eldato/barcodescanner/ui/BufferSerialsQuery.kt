/*
 * Returns every buffer row for one barcode as serial, gs1code and quantity, ungrouped so repeated
 * rows stay; Anko substitutes the barcode into the where clause as an escaped argument.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class BufferSerialsQuery(val barcode: String) : (SQLiteDatabase) -> List<BufferSubline> {
    override fun invoke(db: SQLiteDatabase): List<BufferSubline> {
        return db.select("buffer", "serial", "gs1code", "quantity")
            .whereArgs("barcode = {thisBarcode}", "thisBarcode" to barcode)
            .parseList(classParser())
    }
}
