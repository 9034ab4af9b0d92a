/*
 * Wraps one serial, its optional GS1 code and a quantity as a JSON object.
 */
package ru.eldato.barcodescanner.ui

import org.json.JSONObject

class BufferSubline(
    serial: String,
    gs1: String?,
    quantity: Int
) : JSONObject() {

    init {
        put("serial", serial)
        put("gs1code", gs1)
        put("quantity", quantity)
    }
}
