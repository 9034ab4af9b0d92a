package ru.eldato.barcodescanner.ui

import ru.eldato.barcodescanner.database

internal fun MainViewModel.applyQuantityEdit(quantity: Int, barcode: String, weight: Int) {
    // A zero quantity removes the row instead of updating it
    if (quantity == 0) {
        context.database.use(EditQuantityDelete(barcode))
    } else {
        context.database.use(EditQuantityUpdate(quantity, weight, barcode))
    }
    // Refresh runs after either branch so the list reflects the changed buffer.
    refreshBuffer()
}
