/*
 * Looks up the buffer row with this barcode and no serial, and returns its id, quantity and weight
 * as a triple for the caller to update. It returns null when no such row exists.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

class PutBarcodeExistRecord(private val barcode: String) : Function1<SQLiteDatabase, Triple<Int, Int, Int>?> {
    override fun invoke(db: SQLiteDatabase): Triple<Int, Int, Int>? {
        // A null weight column becomes 0, so the third value of the triple is never null.
        val parser = rowParser { id: Int, quantity: Int, weight: Int? -> Triple(id, quantity, weight ?: 0) }
        return db.select("buffer", "id", "quantity", "weight")
                .whereArgs("(barcode = {this}) AND serial IS NULL", "this" to barcode)
                .exec {
                    parseOpt(parser)
                }
    }
}
