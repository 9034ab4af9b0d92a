/*
 * Replaces the items catalogue and its valid serials with the contents of a JSON array. Both
 * tables are emptied first. Each JSON object then becomes one items row, and each serial item also
 * gets one serials_valid row per listed serial. When adsOffTag is set, an extra items row is
 * written whose barcode is the xAuth UUID text and whose name is selfHash.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.json.JSONArray
import java.util.UUID

internal class UpdateDataBaseTransaction(private val adsOffTag: Boolean,
                                         private val xAuth: UUID,
                                         private val selfHash: String,
                                         private val newData: JSONArray) : Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) = with(db) {
        // Emptying before inserting means a barcode that is missing from newData disappears
        // instead of keeping its old data.
        delete("serials_valid")
        delete("items")
        if (adsOffTag)
            insert("items", "barcode" to xAuth.toString(), "name" to selfHash, "serial" to false)
        val len = newData.length()
        (0 until len)
                .map { newData.getJSONObject(it) }
                .forEach {
                    // getString throws JSONException when barcode or name is missing, which ends
                    // this call. The optional fields fall back to defaults, for example
                    // weightcontrol to false and weighttare to 0. The JSON keys are lowercase,
                    // while the column names are camelCase.
                    val newBarcode = it.getString("barcode")
                    val isSerial = it.optBoolean("serial", false)
                    insert("items",
                            "barcode" to newBarcode,
                            "name" to it.getString("name"),
                            "advanced_name" to it.optString("advanced_name"),
                            "unit" to it.optString("unit"),
                            "serial" to isSerial,
                            "weightControl" to it.optBoolean("weightcontrol", false),
                            "weightUnit" to it.optString("weightunit", ""),
                            "weightTare" to it.optInt("weighttare", 0),
                            "weightFull" to it.optInt("weightfull", 0),
                            "extraInfo" to it.optJSONArray("extrainfo")?.toString()
                    )
                    // Serials are read only for items flagged serial, and a missing serials_valid
                    // array is skipped. For example, two serial strings give two serials_valid
                    // rows that share newBarcode.
                    if (isSerial) {
                        val jsonSerials = it.optJSONArray("serials_valid")
                        jsonSerials?.let {
                            val serialsLen = jsonSerials.length()
                            (0 until serialsLen)
                                    .map { jsonSerials.getString(it) }
                                    .forEach {
                                        insert("serials_valid", "barcode" to newBarcode, "serial" to it)
                                    }
                        }
                    }
                }
    }
}
