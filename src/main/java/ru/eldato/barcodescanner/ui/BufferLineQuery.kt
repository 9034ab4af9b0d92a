/*
 * Returns one row per barcode in the buffer with quantity and weight summed, parsed into
 * BufferLine by column order: barcode, quantity sum, weight sum.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

object BufferLineQuery : (SQLiteDatabase) -> List<BufferLine> {
    override fun invoke(db: SQLiteDatabase): List<BufferLine> {
        return db.select("buffer", "barcode",
            "SUM(quantity)", "SUM(weight)")
            .groupBy("barcode")
            .parseList(classParser())
    }
}
