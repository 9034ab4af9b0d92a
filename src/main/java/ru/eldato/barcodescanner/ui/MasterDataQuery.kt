/*
 * Looks up the items row for a barcode and maps it through MasterDataRowParser, giving null when
 * no row matches.
 */
package ru.eldato.barcodescanner.ui

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

internal class MasterDataQuery(val barcode: String) : (SQLiteDatabase) -> MasterData? {
    override fun invoke(db: SQLiteDatabase): MasterData? {
        // Column order must match MasterDataRowParser's parameter order, since rows are mapped by
        // position.
        return db.select("items",
                "barcode", "name", "advanced_name",
                "unit", "serial", "weightControl",
                "weightUnit", "weightTare", "weightFull",
                "extraInfo")
                .whereArgs("(barcode = {barcode})", "barcode" to barcode)
                .parseOpt(rowParser(MasterDataRowParser))
    }
}
