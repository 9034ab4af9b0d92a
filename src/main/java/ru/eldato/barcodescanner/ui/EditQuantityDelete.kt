/*
 * Removes the barcode's buffer row that has no serial; applyQuantityEdit uses it when the edited
 * quantity is zero.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete

internal class EditQuantityDelete(val barcode: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete("buffer", "barcode = {this} AND serial IS NULL", "this" to barcode)
    }
}
