/*
 * Maps an items row, in MasterDataQuery's column order, to MasterData.
 */
package ru.eldato.barcodescanner.ui

import org.json.JSONArray

internal object MasterDataRowParser : (String, String, String?, String?, Int, Int, String?, Int, Int, String?) -> MasterData {
    override fun invoke(barcode: String, name: String, advancedName: String?,
                        unitName: String?, serialFlag: Int, weightControlFlag: Int,
                        weightUnit: String?, weightTare: Int, weightFull: Int,
                        extraInformation: String?): MasterData {
        // Serial is true only for 1, while weight control is true for any nonzero value, so 2
        // gives false and true; empty extra info becomes null.
        return MasterData(barcode, name, advancedName, unitName, serialFlag == 1,
                weightControlFlag != 0, weightUnit, weightTare, weightFull,
                if (extraInformation.isNullOrEmpty()) null else JSONArray(extraInformation))
    }
}
