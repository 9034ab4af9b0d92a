/*
 * Overwrites quantity and weight on the barcode's buffer row that has no serial, leaving rows with
 * a serial untouched; applyQuantityEdit runs it for non-zero quantities.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.update

internal class EditQuantityUpdate(val quantity: Int, val weight: Int, val barcode: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.update("buffer", Pair("quantity", quantity), Pair("weight", weight))
                .whereArgs("barcode = {this} AND serial IS NULL", "this" to barcode)
                .exec()
    }
}
