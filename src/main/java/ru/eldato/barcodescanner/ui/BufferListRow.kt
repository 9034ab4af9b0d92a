/*
 * Holds one buffer entry for display and transmit: barcode with optional serial, GS1 text, names,
 * quantity, weight data and extra info rows.
 */
package ru.eldato.barcodescanner.ui

import org.json.JSONArray

data class BufferListRow(
    val id: Int,
    val barcode: String,
    val serial: String?,
    val name: String?,
    val advancedName: String?,
    val unit: String?,
    var quantity: Int,
    val gs1: String? = null,
    val weightControl: Boolean = false,
    val weightUnit: String? = null,
    val weightTare: Int = 0,
    val weightFull: Int = 0,
    var weight: Int = 0,
    val extraInfo: JSONArray? = null
)
