package ru.eldato.barcodescanner.ui

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

const val ADS_LIST_POS = 4
const val ADS_LIST_REPEAT = 20
const val APP_PREFERENCES = "prefBarcodeScanner"
const val BT_TRANSMIT_LIMIT = 99
const val CLOUD_MASTER_KEY = "YOUR_CLOUD_MASTER_KEY"
const val DESIRED_BARCODE_FORMATS = "desiredBarcodeFormats"
const val INTERSTITIAL_ADS_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
/**
 * Equals Int.MAX_VALUE, the largest quantity an Int can hold.
 */
const val MAX_QUANTITY = 2147483647
const val MODE_AUTO = "0"
const val MODE_MANUAL = "1"
const val PREF_COUNTER = "scanCounter"
const val PREF_CYCLE = "cycle"
const val PREF_LASTBARCODE = "lastbarcode"
const val PREF_SOUND = "sound"
const val SERIAL_REQUEST_CODE = 123
const val SKU_ADS_DISABLE = "com.ads.disable"
const val TIMEOUT = 90000
const val TIME_TO_RATING = 30L
private const val WEIGHT_REQUEST_CODE = 4685

// The prefix is stored as comma-separated decimal byte values.
fun Context.getSerialPrefix(): String {
    val sPref = PreferenceManager.getDefaultSharedPreferences(this)
    var prefix = ""
    val prefixBytes = sPref.getString("serialBluetoothPrefix", "") ?: ""
    // A blank preference gives an empty prefix.
    if (prefixBytes.isNotBlank()) {
        prefixBytes.split(",").forEach {
            try {
                prefix += it.toByte().toInt().toChar()
            } catch (e: NumberFormatException) {
                Log.e("SerialPrefix", e.toString())
            }
        }
    }
    return prefix
}
