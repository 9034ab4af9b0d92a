/*
 * Backs a screen that collects scanned serial numbers against one master barcode, keeping them as
 * rows of the "buffer" table. Setting masterBarcode loads the item's name, advanced name and unit
 * from "items" and the list of its buffered serials. Scans, deletes and undos each write to
 * "buffer" and then call refreshData, which re-reads the list and posts it to serialData. A delete
 * posts the removed line to undoDelete, and the UI can hand it back to undo.
 */
package ru.eldato.barcodescanner.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import ru.eldato.barcodescanner.MyApplication
import ru.eldato.barcodescanner.database

class SerialViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Resolved on each access from the application object, which must be a MyApplication, so the
     * database is opened with the application context.
     */
    val context: Context
        get() = getApplication<MyApplication>().applicationContext

    var masterBarcode: String = ""
        set(value) {
            field = value
            // A blank value is still stored but loads nothing, so every LiveData keeps what the
            // previous master barcode posted.
            if (value.isNotBlank()) {
                readMasterData(value)
                refreshData(value, "")
            }
        }

    private val _masterName: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val masterName: LiveData<String> get() = _masterName

    private val _masterAdvancedName: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val masterAdvancedName: LiveData<String> get() = _masterAdvancedName

    private val _masterUnit: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val masterUnit: LiveData<String> get() = _masterUnit

    /**
     * None of these holders has an initial value, so observers get nothing until the first post.
     */
    private val _serialData: MutableLiveData<List<SerialLine>> by lazy { MutableLiveData<List<SerialLine>>() }
    val serialData: LiveData<List<SerialLine>> get() = _serialData

    private val _undoDelete: MutableLiveData<SerialLine> by lazy { MutableLiveData<SerialLine>() }
    val undoDelete: LiveData<SerialLine> get() = _undoDelete

    private val _lastSerial: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val lastSerial: MutableLiveData<String> get() = _lastSerial

    /**
     * parseOpt yields null when no item has this barcode, and the step below then posts empty
     * strings to all three fields.
     */
    private fun readMasterData(barcode: String) = viewModelScope.launch {
        val masterData = context.database.use {
            select("items", "name", "advanced_name", "unit")
                    .whereArgs("barcode = {thisBarcode}",
                            Pair("thisBarcode", barcode))
                    .parseOpt(rowParser { name: String?, adv: String?, unit: String? ->
                        Triple(
                                name ?: "",
                                adv ?: "",
                                unit ?: ""
                        )
                    })
        }
        _masterName.postValue(masterData?.first ?: "")
        _masterAdvancedName.postValue(masterData?.second ?: "")
        _masterUnit.postValue(masterData?.third ?: "")
    }

    /**
     * Rows whose serial is NULL are skipped. An empty lastSerial posts nothing to lastSerial, so
     * that stream only reports added or restored serials and never deletions.
     */
    private fun refreshData(barcode: String, lastSerial: String) = viewModelScope.launch {
        val newData = context.database.use {
            select(
                            "buffer",
                            "id",
                            "serial",
                            "gs1code",
                            "quantity")
                    .whereArgs(
                            "(barcode = {thisBarcode}) AND serial IS NOT NULL",
                            Pair("thisBarcode", barcode))
                    .orderBy("id")
                    .parseList(rowParser { id: Int,
                                           serial: String,
                                           gs1: String?,
                                           quantity: Int ->
                        SerialLine(id, serial, gs1, quantity)
                    })
        }
        _serialData.postValue(newData)
        if (lastSerial.isNotEmpty()) {
            _lastSerial.postValue(lastSerial)
        }
    }

    /**
     * The insert runs on the calling thread, not in a coroutine. Only the reload is launched. If
     * getSerial returns null, the whole scanned string is stored as the serial. Each scan adds a
     * new row with quantity 1.
     */
    fun processingBarcode(barcode: String) {
        val gtin = barcode.getGtin()
        val serial = barcode.getSerial() ?: barcode

        context.database.use {
            // The full GS1 code is stored only when a GTIN was recognised
            insert(
                    "buffer",
                    "barcode" to masterBarcode,
                    "serial" to serial,
                    "gs1code" to (if (gtin == null) null else barcode),
                    "quantity" to 1)
        }
        refreshData(masterBarcode, serial)
    }

    /**
     * Deletes by row id, reloads the list, and then offers the removed line for undo.
     */
    fun deleteItem(item: SerialLine) = viewModelScope.launch {
        context.database.use {
            delete("buffer", "id = {id}", Pair("id", item.id))
        }
        refreshData(masterBarcode, "")
        _undoDelete.postValue(item)
    }

    /**
     * Re-inserts the line with its original id, so under refreshData's orderBy("id") it returns to
     * its former place. It is filed under the current masterBarcode, not the one it was deleted
     * from.
     */
    fun undo(item: SerialLine) = viewModelScope.launch {
        context.database.use {
            insert(
                    "buffer",
                    "id" to item.id,
                    "barcode" to masterBarcode,
                    "serial" to item.serial,
                    "gs1code" to item.gs1,
                    "quantity" to item.quantity)
        }
        refreshData(masterBarcode, item.serial)
    }
}
