/*
 * Wraps one buffered barcode, its quantity and an optional weight as a JSON object.
 */
package ru.eldato.barcodescanner.ui

import org.json.JSONObject

class BufferLine(
    barcode: String,
    quantity: Int,
    weight: Int?
) : JSONObject() {

    init {
        put("barcode", barcode)
        put("quantity", quantity)
        put("weight", weight)
    }
}
