/*
 * Runs SELECT COUNT(*) on the buffer table through Anko and parses the single result as an Int, so
 * a result of zero means the buffer is empty.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

/**
 * Counts the buffer rows; zero means empty.
 */
internal object BufferCountQuery : (SQLiteDatabase) -> Int? {
    override fun invoke(db: SQLiteDatabase): Int? {
        return db.select("buffer", "COUNT(*)").parseSingle(IntParser)
    }
}
