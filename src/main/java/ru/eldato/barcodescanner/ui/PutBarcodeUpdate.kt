/*
 * Adds a scanned quantity and weight onto an existing buffer row and returns the number of rows
 * updated. The row's id, quantity and weight come from the triple that PutBarcodeExistRecord
 * reads.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.update

class PutBarcodeUpdate(private val existRecord: Triple<Int, Int, Int>, private val quantity: Int, private val weight: Int)
    : Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase): Int = with(existRecord) {
        // Example: a row holding quantity 3 and weight 0 becomes 4 and 250 when quantity is 1 and
        // weight is 250.
        db.update("buffer",
                "quantity" to second + quantity,
                "weight" to third + weight)
                .whereArgs("id = {thisId}", "thisId" to first).exec()
    }
}
