package ru.eldato.barcodescanner.ui

import org.jetbrains.anko.db.insert
import ru.eldato.barcodescanner.getDatabase

/**
 * Each GS1 scan inserts a new row with quantity 1 rather than adding to an existing row.
 */
internal fun putGS1Barcode(barcode: String, viewModel: MainViewModel): Unit = with(viewModel) {
    val gtin = getGtin(barcode)
    // With no GTIN, nothing is written and the list is not refreshed.
    if (!gtin.isNullOrEmpty()) {
        context.getDatabase().use {
            insert("buffer", "barcode" to gtin, "serial" to getSerial(barcode), "gs1code" to barcode, "quantity" to 1)
        }
        viewModel.refreshBuffer()
    }
}
