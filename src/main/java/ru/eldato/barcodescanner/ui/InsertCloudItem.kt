/*
 * Adds an items row for a barcode with its name, advanced name and unit, always with serial
 * tracking off, and returns the new row id or -1 on failure.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.insert

internal class InsertCloudItem(val barcode: String, val newName: String?, val newAdvancedName: String?, val newUnitName: String?) : (SQLiteDatabase) -> Long {
    override fun invoke(db: SQLiteDatabase): Long {
        return db.insert("items",
                "barcode" to barcode,
                "name" to newName,
                "advanced_name" to newAdvancedName,
                "unit" to newUnitName,
                "serial" to false
        )
    }
}
