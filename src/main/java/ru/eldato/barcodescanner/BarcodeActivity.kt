/*
 * Collects barcodes for its subclasses from three sources and hands each one to the abstract
 * processBarcode together with a hardware flag and a format name. The first source is a camera
 * scan started through the ZXing IntentIntegrator, whose result comes back in onActivityResult.
 * The second is a keyboard-emulating scanner, whose key events are gathered in dispatchKeyEvent.
 * The third is a vendor scanner that sends broadcasts to BarcodeReceiver. Every setting is read
 * from shared preferences each time it is used. onCreate fills in the broadcast settings by
 * manufacturer on first run, onResume registers the receiver and onPause unregisters it.
 */
package ru.eldato.barcodescanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.google.zxing.integration.android.IntentIntegrator

import java.net.URL
import java.nio.charset.Charset

import androidx.core.os.bundleOf

import ru.eldato.barcodescanner.ui.APP_PREFERENCES
import ru.eldato.barcodescanner.ui.DESIRED_BARCODE_FORMATS
import ru.eldato.barcodescanner.ui.PREF_CYCLE
import ru.eldato.barcodescanner.ui.PREF_SOUND
import ru.eldato.barcodescanner.ui.validBarcode

/**
 * ASCII group separator control character, code 29.
 */
const val GS = 29.toChar()

fun String.canBeUrl(): Boolean = try {
    URL(this)
    true
} catch (ex: Exception) {
    false
}

/**
 * Subclasses implement processBarcode and may set zxingPrompt to show a prompt text in the camera
 * scanner.
 */
abstract class BarcodeActivity : AppCompatActivity() {
    private var mFilter: IntentFilter? = null
    private var mReceiver: BarcodeReceiver? = null
    /**
     * Characters typed by a keyboard-emulating scanner pile up here until the suffix character
     * arrives; the buffer is emptied after each delivered barcode.
     */
    private var hidBarcode: String = ""
    var zxingPrompt: String? = null

    /**
     * Reads the same "otgInterface" key as hardwareMode but defaults to "1", so with no stored
     * value this is true while hardwareMode reads 0.
     */
    private val orgInterface: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this).getString("otgInterface", "1") == "1"

    /**
     * Holds a decimal character code, or the word "CRLF"; dispatchKeyEvent turns it into the
     * character that ends a keyboard barcode.
     */
    private val otgSuffix: String
        get() = PreferenceManager.getDefaultSharedPreferences(this).getString("otgSuffix", "13") ?: ""

    val volKeysStartScan: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scanStartVolKey", false)

    private val sound: Boolean
        get() = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_SOUND, true)

    private val cycle: Boolean
        get() = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_CYCLE, false)

    /**
     * An empty set means no format filter, and scan then asks for all code types.
     */
    private val desiredBarcodeFormats: Collection<String>
        get() = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(DESIRED_BARCODE_FORMATS, setOf())
                ?: setOf()

    private val prefScanRotation: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefScanRotation", true)

    /**
     * Returns null only when the key has never been written, and onCreate uses that null as the
     * "not configured yet" signal; the two properties below follow the same rule.
     */
    private var hardwareIntent: String?
        get() = PreferenceManager.getDefaultSharedPreferences(this).let {
            if (it.contains("hardwareIntent")) it.getString("hardwareIntent", "") else null
        }
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("hardwareIntent", value).apply()
        }

    private var hardwareIntentCategory: String?
        get() = PreferenceManager.getDefaultSharedPreferences(this).let {
            if (it.contains("hardwareIntentCategory")) it.getString("hardwareIntentCategory", "") else null
        }
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("hardwareIntentCategory", value).apply()
        }

    private var hardwareExtra: String?
        get() = PreferenceManager.getDefaultSharedPreferences(this).let {
            if (it.contains("hardwareExtra")) it.getString("hardwareExtra", "") else null
        }
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("hardwareExtra", value).apply()
        }

    /**
     * Stored as a string under "otgInterface"; a non-numeric stored value makes toInt throw. Value
     * 2 selects broadcast input in onResume and onPause.
     */
    var hardwareMode: Int
        get() = PreferenceManager.getDefaultSharedPreferences(this).getString("otgInterface", "0")?.toInt() ?: 0
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("otgInterface", value.toString()).apply()
        }

    /**
     * Posts an ongoing notification that opens url in a viewer and cancels itself when tapped. On
     * API 26 and above it first creates a silent channel. The fixed id 6352 makes repeated calls
     * replace the same notification.
     */
    private fun hardwareHelp(url: String) {
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.data = Uri.parse(url)
        val pi = PendingIntent.getActivity(this, 0, viewIntent, 0)

        val mNM = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            val mChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.setSound(null, null)
            mNM.createNotificationChannel(mChannel)
        }
        val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setTicker(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msgHardwareHelp))
                .setSmallIcon(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.ic_help_white_24dp else R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
        mNM.notify(6352, mBuilder.build())
    }

    /**
     * Runs the manufacturer check only while hardwareIntent is unset. A match stores the broadcast
     * action and extra name, switches to mode 2 and posts the help notification. With no match
     * nothing is stored, so the check repeats on every onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (hardwareIntent == null) {
            when {
                Build.MANUFACTURER == getString(R.string.idAlps) -> {
                    hardwareIntent = getString(R.string.intentAlps)
                    hardwareExtra = getString(R.string.extraAlps)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpNewland))
                }
                Build.MANUFACTURER == getString(R.string.idZebra) -> {
                    hardwareIntent = getString(R.string.intentZebra)
                    hardwareExtra = getString(R.string.extraZebra)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpZebra))
                }
                Build.MANUFACTURER == getString(R.string.idPointMobile) -> {
                    hardwareIntent = getString(R.string.intentPointMobile)
                    hardwareExtra = getString(R.string.extraPointMobile)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpPointMobile))
                }
                Build.MANUFACTURER == getString(R.string.idMobilebase) -> {
                    hardwareIntent = getString(R.string.intentMobilebase)
                    hardwareExtra = getString(R.string.extraMobilebase)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpMobilebase))
                }
                Build.MANUFACTURER == getString(R.string.idHoneywell) -> {
                    hardwareIntent = getString(R.string.intentHoneywell)
                    hardwareExtra = getString(R.string.extraHoneywell)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpHoneywell))
                }
                Build.MANUFACTURER == getString(R.string.idNewland) -> {
                    hardwareIntent = getString(R.string.intentNewland)
                    hardwareExtra = getString(R.string.extraNewland)
                    hardwareMode = 2
                    hardwareHelp(getString(R.string.helpNewland))
                }
            }
        }
    }

    /** Intercept otg barcode scanners and camera keys  */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Handles key-down events in this order: back and menu pass through. Camera and volume
        // keys start a camera scan when the preference is on and a camera exists. Otherwise, in
        // keyboard mode, printable characters are buffered.
        if (event?.action == KeyEvent.ACTION_DOWN) when {
                event.keyCode == KeyEvent.KEYCODE_BACK -> return super.dispatchKeyEvent(event)
                event.keyCode == KeyEvent.KEYCODE_MENU -> return super.dispatchKeyEvent(event)
                event.keyCode == KeyEvent.KEYCODE_CAMERA -> if (volKeysStartScan && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    scan()
                    return true
                } else return super.dispatchKeyEvent(event)
                (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) -> if (volKeysStartScan && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    scan()
                    return true
                } else return super.dispatchKeyEvent(event)
                orgInterface -> {
                    if (event.unicodeChar != 0) {
                        // Character that terminates a barcode sent by the otg scanner
                        val suffix = if (otgSuffix.isNotEmpty()) {
                            // For example, with the default "13" the keys '1','2','3' are buffered
                            // and a key whose character code is 13 sends "123" with the format
                            // "unknown". "CRLF" makes code 10 the terminator, and an empty suffix
                            // makes 0 the terminator. A non-numeric suffix makes toByte throw.
                            if (otgSuffix == "CRLF") 10.toByte() else otgSuffix.toByte()
                        } else 0.toByte()

                        if (event.unicodeChar != suffix.toInt()) {
                            hidBarcode += event.unicodeChar.toChar()
                            return true
                        } else {
                            // Guesses the format from the text alone, because a keyboard scanner
                            // reports no symbology.
                            processBarcode(hidBarcode, true, if (hidBarcode.canBeUrl()) "QR_CODE" else "unknown")
                            hidBarcode = ""
                            return true
                        }
                    } else return super.dispatchKeyEvent(event)
                }
                else -> return super.dispatchKeyEvent(event)
            }

        // Key-up events that match the down events consumed above are consumed too. This stops
        // volume keys from changing the volume and keeps the scanner's characters away from
        // focused views.
        return if (event?.action == KeyEvent.ACTION_UP) when {
            (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_CAMERA) ->
                (volKeysStartScan && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) || super.dispatchKeyEvent(event)
            orgInterface && event.unicodeChar != 0 -> true
            else -> super.dispatchKeyEvent(event)
        } else super.dispatchKeyEvent(event)
    }

    /**
     * Any exception from unregistering, such as a receiver that was never registered, is
     * swallowed. mReceiver is kept so onResume can reuse it.
     */
    override fun onPause() {
        super.onPause()
        mReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (ignored: Exception) {
            }
            mFilter = null
        }
        // Release the Honeywell aidc scanner
        if (hardwareMode == 2 && hardwareIntent == getString(R.string.intentHoneywell))
                sendBroadcast(Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"))
    }

    override fun onResume() {
        super.onResume()
        when (hardwareMode) {
            2 -> {
                // Registers only when both the action and the extra name are non-empty, filtering
                // on the action and on the category if one is stored.
                if (!(hardwareIntent.isNullOrEmpty() || hardwareExtra.isNullOrEmpty())) {
                    if (mReceiver == null) mReceiver = BarcodeReceiver()
                    mFilter = IntentFilter(hardwareIntent)
                    if (!hardwareIntentCategory.isNullOrEmpty()) mFilter?.addCategory(hardwareIntentCategory)
                    registerReceiver(mReceiver, mFilter)
                }
            }
        }

        // Enable aidc manager
        if (hardwareMode == 2 && hardwareIntent == getString(R.string.intentHoneywell)) {
            // Claims the vendor scanner with its default profile. It also asks the scanner to send
            // data under hardwareIntent, the action the receiver just registered for.
            sendBroadcast(Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER").apply {
                putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT")
                putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", bundleOf("DPR_DATA_INTENT_ACTION" to hardwareIntent))
            })
        }
    }

    /**
     * With cycleOnly true, a scan starts only when the cycle preference is on, and the prompt then
     * gets the cycle-mode message added. With cycleOnly false, a scan always starts.
     */
    open fun scan(cycleOnly: Boolean = false) {
        if (!cycleOnly || cycle) {
            val scanIntegrator = IntentIntegrator(this@BarcodeActivity)
            if (zxingPrompt != null) scanIntegrator.setPrompt(if (cycle && cycleOnly) "${zxingPrompt}\r\n" + getString(R.string.msg_cyclescanmode) else zxingPrompt)
            // Same as !prefScanRotation: when rotation is allowed the orientation is not locked.
            scanIntegrator.setOrientationLocked(prefScanRotation xor true)
            scanIntegrator.setBeepEnabled(sound)
            if (desiredBarcodeFormats.isNotEmpty()) scanIntegrator.setDesiredBarcodeFormats(desiredBarcodeFormats)
            else scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            scanIntegrator.initiateScan()
        }
    }

    /** Handling the result from the Zxing barcode scanning activity IntentIntegrator  */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            val scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (scanningResult?.contents != null) {
                val scanContent = scanningResult.contents
                if (scanContent.validBarcode()) processBarcode(scanContent, false, scanningResult.formatName)
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * hardware is true for keyboard and broadcast input and false for camera scans. codec is
     * ZXing's format name, or the "QR_CODE"/"unknown" guess for hardware input.
     */
    abstract fun processBarcode(barcode: String, hardware: Boolean = false, codec: String = "unknown")

    /**
     * An inner class, so it reads the activity's current preferences and calls its processBarcode.
     */
    inner class BarcodeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == hardwareIntent) {
                var barcodeData: String? = null
                intent?.let {
                            // Looks at the runtime type of the extra. A String is used as is, and
                            // a byte array is decoded with the platform default charset. Any other
                            // type, or a missing extra, leaves barcodeData null, so the broadcast
                            // is ignored.
                            if (it.hasExtra(hardwareExtra)) it.extras?.get(hardwareExtra)?.javaClass.let { extraClass ->
                                when (extraClass) {
                                    String::class.java -> barcodeData = it.getStringExtra(hardwareExtra)
                                    ByteArray::class.java -> barcodeData = String(it.getByteArrayExtra(hardwareExtra) ?: byteArrayOf(), Charset.defaultCharset())
                                }
                            }
                }
                // Empty strings and strings failing validBarcode are dropped; others get a format
                // guessed from the URL check.
                barcodeData?.let { if (it.isNotEmpty() && it.validBarcode()) processBarcode(it, true, if (it.canBeUrl()) "QR_CODE" else "unknown") }
            }
        }

    }
}
