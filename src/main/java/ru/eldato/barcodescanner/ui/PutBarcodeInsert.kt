/*
 * Adds a buffer row for a barcode with quantity, weight and a null serial, which is the row
 * EditQuantityUpdate and EditQuantityDelete target; it returns the new row id.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.insert

internal class PutBarcodeInsert(val barcode: String, val quantity: Int, val weight: Int) : (SQLiteDatabase) -> Long {
    override fun invoke(db: SQLiteDatabase): Long =
            db.insert("buffer",
                    "barcode" to barcode,
                    "serial" to null,
                    "quantity" to quantity,
                    "weight" to weight)
}
