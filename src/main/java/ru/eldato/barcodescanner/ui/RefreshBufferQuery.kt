/*
 * Reads every buffer row, highest id first, joins it to its item data by barcode, and turns each
 * row into a BufferListRow. Because the join is LEFT, buffer rows whose barcode has no item still
 * appear, with every item column null.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.json.JSONArray

class RefreshBufferQuery : Function1<SQLiteDatabase, List<BufferListRow>> {
    override fun invoke(db: SQLiteDatabase): List<BufferListRow> {
        // The lambda's parameters follow the selected columns in the same order, so adding or
        // moving a column means changing both lists together. Null numbers default to 0.
        // weightControl is true only when it is non-null and non-zero. A null or empty extraInfo
        // gives null instead of a JSONArray.
        val parser = rowParser {
            id: Int, barcode: String, serial: String?, name: String?, advancedName: String?, units: String?,
            quantity: Int, gs1code: String?, weightControl: Long?, weightUnit: String?, weightTare: Long?,
            weightFull: Long?, weight: Long?, extraInfo: String? ->
            BufferListRow(id, barcode, serial, name, advancedName, units, quantity, gs1code,
                    weightControl != null && weightControl != 0L, weightUnit, (weightTare ?: 0).toInt(),
                    (weightFull ?: 0).toInt(), (weight ?: 0).toInt(), if (extraInfo.isNullOrEmpty()) null else JSONArray(extraInfo))
        }
        return db.select("buffer LEFT JOIN items ON buffer.barcode = items.barcode",
                "buffer.id", "buffer.barcode", "buffer.serial", "items.name",
                "items.advanced_name", "items.unit", "buffer.quantity",
                "buffer.gs1code", "items.weightControl", "items.weightUnit",
                "items.weightTare", "items.weightFull", "buffer.weight", "items.extraInfo")
                .orderBy("buffer.id", SqlOrderDirection.DESC)
                .exec {
                    parseList(parser)
                }
    }
}
