/*
 * Keeps the scanner's buffer for the UI: edits run query objects on the local SQLite database
 * through database.use, and each edit ends with refreshBuffer, which reloads the rows into
 * bufferList. Top-level helpers check scanned strings and take GTIN and serial from a matching
 * segment. Fuel requests download the product database, upload the buffer, get a share token and
 * fetch cloud master data, and report back only by posting values to LiveData. Undo of a delete or
 * a clear works from the row or rows held in LiveData.
 */
package ru.eldato.barcodescanner.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.fasterxml.uuid.Generators
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.eldato.barcodescanner.MyApplication
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.GS
import ru.eldato.barcodescanner.database

/**
 * Turns each byte into two lowercase hex digits, so a 32-byte SHA-256 digest becomes 64
 * characters; a negative byte prints as unsigned, e.g. -1 gives "ff" and 10 gives "0a".
 */
fun ByteArray.hexPrint() : String {
    val s = StringBuilder(size * 2)
    this.forEach{
        s.append(String.format("%02x", it))
    }
    return s.toString()
}
/**
 * True only if the whole string is printable ASCII or U+001D characters with at least one
 * printable one, so an empty string or one made only of U+001D fails.
 */
fun String.validBarcode() =
    this.matches("^[\\p{Print}\u001D]*\\p{Print}[\\p{Print}\u001D]*$".toRegex())

/**
 * Matches when any segment split on GS starts with 01, exactly 14 digits and 21, followed only by
 * ASCII.
 */
fun String.isMarkCode() =
    this.split(GS)
        .any{ it.matches("^01[0-9]{14}21\\p{ASCII}*$".toRegex()) }
/**
 * Takes the 14 digits after the 01 of the first matching segment and drops leading zeros, e.g.
 * "0104601234567893215abc" gives "4601234567893"; null when no segment matches.
 */
fun String.getGtin() = this.split(GS)
    .firstOrNull{ it.matches("^01[0-9]{14}21\\p{ASCII}*$".toRegex()) }
    ?.removePrefix("01")?.substring(0,14)?.trimStart('0')
/**
 * Skips the 18 characters of 01, the 14 digits and 21, so the same example gives "5abc"; the
 * serial ends where its segment ends.
 */
fun String.getSerial() = this.split(GS)
    .firstOrNull{ it.matches("^01[0-9]{14}21\\p{ASCII}*$".toRegex()) }
    ?.substring(18)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _bufferList = MutableLiveData<List<BufferListRow>>()
    val bufferList: LiveData<List<BufferListRow>> = _bufferList
    // Rows that undoClearBuffer writes back; internal, so code elsewhere in the module can fill
    // it.
    internal val _undoCleanData = MutableLiveData<List<Triple<String, String?, Int?>>>()
    val undoCleanData: LiveData<List<Triple<String, String?, Int?>>> = _undoCleanData
    // Internal so that updateDataBaseResult, an extension in another file, can post the download
    // result.
    internal val _updateStatusCode = MutableLiveData<Int>()
    // Last row removed by deleteItem(item), kept for undoDeleteItem.
    private val _undoDeleteItem = MutableLiveData<BufferListRow>()
    val undoDeleteItem: LiveData<BufferListRow> = _undoDeleteItem
    val updateStatusCode: LiveData<Int> = _updateStatusCode
    private val _uploadStatusCode = MutableLiveData<Int>()
    val uploadStatusCode: LiveData<Int> = _uploadStatusCode
    // Posted as the negation of the header check in updateDataBase, so true means the response did
    // not verify.
    private val _ads = MutableLiveData<Boolean>()
    val ads = _ads as LiveData<Boolean>
    private val _cloudMasterData = MutableLiveData<MasterData>()
    val cloudMasterData: LiveData<MasterData> = _cloudMasterData
    private val _shareToken = MutableLiveData<String?>()
    val shareToken: LiveData<String?> = _shareToken

    // Stored in the default shared preferences under PREF_LASTBARCODE; a read gives "" when
    // nothing is stored.
    var lastBarcode: String
        get() = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LASTBARCODE, "") ?: ""
        set(value) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            sp.edit {
                putString(PREF_LASTBARCODE, value)
            }
        }

    // Fetched from the application on every access, so the view model holds no Activity context.
    internal val context: Context get() = getApplication<MyApplication>().applicationContext

    // postValue lets this coroutine hand the rows to observers, who get them on the main thread.
    fun refreshBuffer() = viewModelScope.launch {
        val buffer = context.database.use(RefreshBufferQuery())
        _bufferList.postValue(buffer)
    }

    // Runs on the caller's thread, unlike the launching methods, and reports empty only when the
    // count is exactly zero.
    fun bufferIsEmpty() = context.database.use(BufferCountQuery) == 0

    fun serials() = context.database.use(SerialsCountQuery())

    fun editQuantity(barcode: String, quantity: Int, weight: Int) = viewModelScope.launch {
        applyQuantityEdit(quantity, barcode, weight)
    }

    // Adds to the existing row for the barcode when one is found, else inserts a new one; the
    // refresh after either branch keeps bufferList in step.
    fun putBarcode(barcode: String, quantity: Int = 1, weight: Int = 0) = viewModelScope.launch {
        val existRecord = context.database.use(PutBarcodeExistRecord(barcode))
        if (existRecord == null)
            context.database.use(PutBarcodeInsert(barcode, quantity, weight))
        else
            context.database.use(PutBarcodeUpdate(existRecord, quantity, weight))
        refreshBuffer()
    }

    fun deleteItem(id: Int) = viewModelScope.launch {
        context.database.use(DeleteItemQuery(id))
        refreshBuffer()
    }

    // Remembers the removed row before refreshing so undoDeleteItem can reinsert it.
    fun deleteItem(item: BufferListRow) = viewModelScope.launch {
        context.database.use(DeleteItemBarcodeQuery(item))
        _undoDeleteItem.postValue(item)
        refreshBuffer()
    }

    fun decItem(item: BufferListRow) = viewModelScope.launch {
        context.database.use(DecItemQuery(item))
        refreshBuffer()
    }

    // Does nothing until a row has been deleted; the value is not cleared, so a second call
    // reinserts the same row again.
    fun undoDeleteItem() = viewModelScope.launch {
        _undoDeleteItem.value?.let {
            context.database.use(UndoDeleteItemInsert(it))
            refreshBuffer()
        }
    }

    fun putGS1Barcode(barcode: String, hardware: Boolean) = viewModelScope.launch {
        putGS1Barcode(barcode, this@MainViewModel)
    }

    // ClearBufferQuery receives the view model itself, so it can reach internal members such as
    // _undoCleanData.
    fun clearBuffer() = viewModelScope.launch {
        context.database.use(ClearBufferQuery(this@MainViewModel))
        refreshBuffer()
    }

    // Writes rows back only when the saved list is non-empty, but refreshes in every case.
    fun undoClearBuffer() = viewModelScope.launch {
        _undoCleanData.value?.let {
            if (it.isNotEmpty()) context.database.use(UndoClearBufferItems(it))
        }
        refreshBuffer()
    }

    // A fresh time-based UUID goes out as the request header and is kept to check the response;
    // connect and read each allow 90 seconds.
    fun updateDataBase(url: String) {
        val gen = Generators.timeBasedGenerator().generate()
        url.httpGet()
                .header("X-Authorization" to gen.toString())
                .timeout(90_000)
                .timeoutRead(90_000)
                .responseJson { _, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.e("updateDatabase", "$result")
                            // The failure's status code tells observers why the download failed.
                            _updateStatusCode.postValue(response.statusCode)
                        }
                        is Result.Success -> {
                            // the response header is checked against SHA-256 of the request id and the salt
                            val digest = MessageDigest.getInstance("SHA-256")
                            digest.update(gen.toString().toByteArray())
                            digest.update("SALT_PLACEHOLDER".toByteArray())
                            val hex = digest.digest().hexPrint()
                            // Verified when any returned X-Authorization value equals the digest
                            // hex, ignoring case.
                            val verify = response.headers["X-Authorization"].any { hex.equals(it, ignoreCase = true) }
                            _ads.postValue(!verify)
                            // Parsing and storing run in a view-model coroutine, which gets the
                            // check result, the UUID and the hash.
                            viewModelScope.launch { updateDataBaseResult(result, this@MainViewModel, response, verify, gen, hex) }
                        }
                    }
                }
    }

    // Sends one JSON object per barcode with summed quantity and weight, with a serials array
    // added where serial rows exist; posts 200 on success, else the response code.
    fun uploadDataBase(url: String) = GlobalScope.launch {
        val result = context.database.use(BufferLineQuery)
        val array = JSONArray(result)
        val serials = context.database.use(BufferBarcodesQuery)
        for (i in 0 until array.length()) {
            val line = array[i] as JSONObject
            val barcode = line.getString("barcode")
            // Only barcodes listed by BufferBarcodesQuery get a serials field, so lines without
            // serials need no extra query.
            if (serials.isNotEmpty() && serials.contains(barcode)) {
                val serialsArray = JSONArray(context.database.use(BufferSerialsQuery(barcode)))
                line.put("serials", serialsArray)
            }
        }
        val (_, response, result2) = url.httpPost().body(array.toString()).header("Content-Type" to "application/json").response()
        _uploadStatusCode.postValue(if (result2 is Result.Success) 200 else response.statusCode)
    }

    // The return value only says whether a share URL is set; the token comes later through
    // shareToken, as the first Token header joined to the suffix with a slash, or null on failure.
    fun shareCollectedData(suffix: String): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val wsUrl = sp.getString("wsUrl", null)
        // With no key stored, the default access key from resources is used.
        val wsKey = sp.getString("wsKey", context.getString(R.string.defaultAccessKey)) ?: ""
        val allow = !wsUrl.isNullOrEmpty()
        if (allow) "$wsUrl/new/upload".httpGet()
                .header("Content-Type" to "application/json", "access-key" to wsKey)
                .timeout(TIMEOUT)
                .timeoutRead(TIMEOUT)
                .response { _, response, result ->
                    when (result) {
                        is Result.Failure -> _shareToken.postValue(null)
                        is Result.Success -> _shareToken.postValue("${response.header("Token").firstOrNull()}/$suffix")
                    }
                }
        return allow
    }

    // Accepts the stored tag only if its first part is a version-1 UUID at most 14 days old and
    // its second part equals the SHA-256 hex of that UUID plus the salt used in updateDataBase; no
    // tag or any exception gives false.
    fun cloudTerminal(): Boolean {
        val tag = context.database.use(CloudTagQuery)
        tag?.let {
            try {
                val uuid = UUID.fromString(tag.first)
                // UUID.timestamp() throws for UUIDs that are not time-based, so the version is
                // checked first.
                if (uuid.version() != 1) return false
                val oldTime = uuid.timestamp()
                // Both values count 100 ns units on the UUID clock, so their difference is the
                // tag's age.
                val currentTime = Generators.timeBasedGenerator().generate().timestamp()
                // UUID time is counted in 100 ns units, so this is 14 days
                if ((currentTime - oldTime) > 12096000000000) return false
                val message = tag.first
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(message.toByteArray())
                digest.update("SALT_PLACEHOLDER".toByteArray())
                val hex = digest.digest().hexPrint()
                return hex.equals(tag.second, ignoreCase = true)
            } catch (_: Exception) {
                return false
            }
        }
        return false
    }

    // Falls back to a MasterData holding only the barcode when the lookup returns null or throws.
    fun getMasterData(barcode: String): MasterData =
            try {
                context.database.use(MasterDataQuery(barcode))
            } catch (_: Exception) {
                null
            } ?: MasterData(barcode)

    // On a non-empty JSON array from the cloud, the first entry is stored locally, the buffer
    // refreshed and the entry posted; failures and empty answers post nothing.
    fun getCloudMasterData(barcode: String) {
        val cloudUrl = context.getString(R.string.urlBarcodeCloud, barcode)
        cloudUrl.httpGet().header("access-key" to context.getString(R.string.defaultAccessKey)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // A body that is not a JSON array counts as no data.
                    val res = try {
                        result.value.array()
                    } catch (_: JSONException) {
                        null
                    }
                    if (res != null && res.length() > 0) {
                        val obj = res.optJSONObject(0)
                        // Missing fields become empty strings rather than null.
                        val name = obj.optString("name", "")
                        val advName = obj.optString("advanced_name", "")
                        val unit = obj.optString("unit", "")
                        context.database.use(InsertCloudItem(barcode, name, advName, unit))
                        refreshBuffer()
                        _cloudMasterData.postValue(MasterData(barcode, name, advName, unit))
                    }
                }
                else -> {
                }
            }
        }
    }
}
