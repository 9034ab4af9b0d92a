package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.update

internal class DecItemQuery(val item: BufferListRow) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        // Writes item.quantity - 1 from the in-memory row as an absolute value, e.g. 5 becomes 4;
        // a null serial matches only the barcode's row without serial.
        return if (item.serial != null) {
            db.update("buffer", Pair("quantity", item.quantity - 1))
                    .whereArgs("barcode = {barcode} AND serial = {serial}",
                            "barcode" to item.barcode, "serial" to item.serial)
                    .exec()
        } else {
            db.update("buffer", Pair("quantity", item.quantity - 1))
                    .whereArgs("barcode = {barcode} AND serial IS NULL", "barcode" to item.barcode)
                    .exec()
        }
    }
}
