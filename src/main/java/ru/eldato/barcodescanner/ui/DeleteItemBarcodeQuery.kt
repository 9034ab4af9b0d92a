/*
 * Deletes the buffer row that matches a list row's barcode and serial, and returns how many rows
 * were removed.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete

internal class DeleteItemBarcodeQuery(val item: BufferListRow) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return when {
            // An empty serial is treated like null, so it matches the row stored without a serial.
            item.serial.isNullOrEmpty() -> db.delete("buffer", "barcode = {barcode} AND serial IS NULL",
                    "barcode" to item.barcode)
            else -> db.delete("buffer", "barcode = {barcode} AND serial = {serial}",
                    "barcode" to item.barcode,
                    "serial" to item.serial)
        }
    }
}
