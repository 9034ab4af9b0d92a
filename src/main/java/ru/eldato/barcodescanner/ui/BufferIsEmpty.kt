package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

/**
 * Returns the buffer row count rather than a flag; zero means empty.
 */
internal object BufferIsEmpty : (SQLiteDatabase) -> Int? {
    override fun invoke(db: SQLiteDatabase): Int? {
        return db.select("buffer", "COUNT(*)").parseSingle(IntParser)
    }
}
