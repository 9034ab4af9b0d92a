/*
 * Turns an items row's barcode and name columns into a Pair.
 */
package ru.eldato.barcodescanner.ui

internal object CloudTagPairParser : (String, String) -> Pair<String, String> {
    override fun invoke(barcode: String, name: String) = Pair(barcode, name)
}
