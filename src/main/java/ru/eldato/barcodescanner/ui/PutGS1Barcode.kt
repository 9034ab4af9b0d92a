/*
 * Stores a GS1 barcode as a new buffer row with quantity 1, then refreshes the view model's
 * buffer.
 */
package ru.eldato.barcodescanner.ui

import org.jetbrains.anko.db.insert
import ru.eldato.barcodescanner.database

internal fun putGS1Barcode(barcode: String, viewModel: MainViewModel): Unit = with(viewModel) {
    val gtin = barcode.getGtin()
    // A barcode that yields no GTIN is ignored, so nothing is inserted and the buffer is not
    // refreshed.
    if (!gtin.isNullOrEmpty()) {
        context.database.use {
            insert("buffer", "barcode" to gtin, "serial" to barcode.getSerial(), "gs1code" to barcode, "quantity" to 1)
        }
        viewModel.refreshBuffer()
    }
}
