/*
 * Packs a buffer row's barcode, nullable serial and quantity into a Triple.
 */
package ru.eldato.barcodescanner.ui

internal object BufferRowTriple : (String, String?, Int) -> Triple<String, String?, Int> {
    override fun invoke(barcode: String, serial: String?, quantity: Int) = Triple(barcode, serial, quantity)
}
