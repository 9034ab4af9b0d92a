/*
 * Fetches the barcode and name of one arbitrary items row, or null when the items table is empty.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

internal object CloudTagQuery : (SQLiteDatabase) -> Pair<String, String>? {
    override fun invoke(db: SQLiteDatabase): Pair<String, String>? {
        // limit(1) keeps parseOpt to at most one row.
        return db.select("items", "barcode", "name").limit(1).parseOpt(rowParser(CloudTagPairParser))
    }
}
