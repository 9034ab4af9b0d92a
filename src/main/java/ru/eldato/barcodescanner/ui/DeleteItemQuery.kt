/*
 * Deletes the buffer row with the given id and returns the count removed, which is 0 if the id is
 * absent.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete

internal class DeleteItemQuery(val id: Int) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete("buffer", "id = $id")
    }
}
