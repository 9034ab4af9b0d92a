/*
 * One serial entry with optional gs1 text and a changeable quantity.
 */
package ru.eldato.barcodescanner.ui

data class SerialLine(
    val id: Int,
    val serial: String,
    val gs1: String?,
    var quantity: Int
)
