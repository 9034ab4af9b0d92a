/*
 * Counts the buffer rows whose serial is not null. COUNT(*) always returns exactly one row, which
 * is 0 for an empty table, as parseSingle expects.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.intParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class SerialsCountQuery : Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase): Int = db.select("buffer", "COUNT(*)")
            .whereSimple("serial IS NOT NULL")
                            .exec {
                                parseSingle(intParser)
                            }
}
