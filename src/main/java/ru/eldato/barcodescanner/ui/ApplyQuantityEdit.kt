package ru.eldato.barcodescanner.ui

import ru.eldato.barcodescanner.getDatabase

internal fun MainViewModel.applyQuantityEdit(quantity: Int, barcode: String, weight: Int) {
    // A zero quantity removes the row instead of updating it
    if (quantity == 0) {
        getDatabase(context).use(EditQuantityDelete(barcode))
    } else {
        getDatabase(context).use(EditQuantityUpdate(quantity, weight, barcode))
    }
    // Refresh runs after either branch so the list reflects the changed buffer.
    refreshBuffer()
}
