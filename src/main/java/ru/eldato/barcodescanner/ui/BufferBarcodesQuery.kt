/*
 * Lists each distinct barcode that has at least one buffer row with a non-null serial;
 * uploadDataBase uses it to pick the lines that get serials.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

object BufferBarcodesQuery : (SQLiteDatabase) -> List<String> {
    override fun invoke(db: SQLiteDatabase): List<String> {
        return db.select("buffer", "barcode")
            .whereSimple("serial IS NOT NULL")
            .groupBy("barcode")
            .parseList(StringParser)
    }
}
