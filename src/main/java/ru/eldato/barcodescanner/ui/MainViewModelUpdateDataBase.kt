/*
 * Finishes a successful product download: the JSON array body is written in one transaction with
 * the check flag, request UUID and hash, then the buffer is refreshed and the status posted; a
 * body that is not an array posts 500.
 */
package ru.eldato.barcodescanner.ui

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import org.jetbrains.anko.db.transaction
import org.json.JSONException
import java.util.UUID
import ru.eldato.barcodescanner.database

fun MainViewModel.updateDataBaseResult(
    result: Result<FuelJson,FuelError>,
    model: MainViewModel,
    response: Response,
    adsOffTag: Boolean,
    xAuth: UUID,
    selfHash: String
) {
    try {
        val goodsArray = (result as Result.Success).value.array()
        model.context.database.use {
            // Anko's transaction rolls back every write if the query object throws.
            transaction(UpdateDataBaseTransaction(adsOffTag, xAuth, selfHash, goodsArray))
            model.refreshBuffer()
            model._updateStatusCode.postValue(response.statusCode)
        }
    }
    catch(e: JSONException) {
        e.printStackTrace()
        model._updateStatusCode.postValue(500)
    }
}
