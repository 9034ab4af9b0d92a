/*
 * Reference data for one barcode; only the barcode is required, so getMasterData can build a blank
 * record when lookup fails.
 */
package ru.eldato.barcodescanner.ui

import org.json.JSONArray

data class MasterData(
    val barcode: String,
    val name: String = "",
    val advancedName: String? = null,
    val unit: String? = null,
    val serialRequired: Boolean = false,
    val weightControl: Boolean = false,
    val weightUnit: String? = null,
    val weightTare: Int = 0,
    val weightFull: Int = 0,
    val extraInfo: JSONArray? = null
)
