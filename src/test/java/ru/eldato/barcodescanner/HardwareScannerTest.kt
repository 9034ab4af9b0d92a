/*
 * Checks the non-camera ways a barcode reaches MainActivity's buffer. A keyboard-wedge scanner
 * sends key events that are collected until the configured suffix key. A terminal's built-in
 * scanner sends broadcast intents, read from a configured extra. The volume key can start the
 * camera scan, and recognised device makers get their settings filled in. Preferences are
 * committed before Host.launch() so the activity reads them on start. Each key press goes through
 * dispatchKeyEvent and is followed by Host.idle().
 */
package ru.eldato.barcodescanner

import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import androidx.preference.PreferenceManager
import com.google.zxing.integration.android.IntentIntegrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ru.eldato.barcodescanner.ui.MainActivity

/** Jobs 3 and 24: OTG keyboard-wedge scanners, terminal scanner broadcasts, scan keys, makers' terminals. */
@RunWith(RobolectricTestRunner::class)
class HardwareScannerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Looks up the help notification by its id; the result is null when none was posted.
     */
    private val helpNotification get() =
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(6352)

    /**
     * Sends a down and an up event, and returns whether the activity consumed the down event.
     */
    private fun press(activity: MainActivity, keyCode: Int): Boolean {
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        Host.idle()
        return handled
    }

    @Test
    fun otgScannerKeysUpToSuffixMakeOneBarcode() {
        prefs.edit().putString("otgInterface", "1").putString("otgSuffix", "9").commit()
        val activity = Host.launch().get()
        "2012345".forEach { assertTrue(press(activity, KeyEvent.KEYCODE_0 + (it - '0'))) }
        assertEquals(emptyList<Any>(), Host.buffer(activity))
        // Tab matches suffix code 9 and ends the barcode. After the suffix is switched to CRLF,
        // Enter ends the next one.
        press(activity, KeyEvent.KEYCODE_TAB)
        assertEquals(listOf("2012345" to 1), Host.buffer(activity))
        prefs.edit().putString("otgSuffix", "CRLF").commit()
        "77".forEach { press(activity, KeyEvent.KEYCODE_0 + (it - '0')) }
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf("77" to 1, "2012345" to 1), Host.buffer(activity))
    }

    @Test
    fun terminalBroadcastBarcodeIsCollectedAndEmptyOrInvalidOnesRefused() {
        // Interface 2 takes barcodes from broadcasts with this action and reads the named extra.
        prefs.edit().putString("otgInterface", "2").putString("hardwareIntent", "com.example.SCAN")
                .putString("hardwareExtra", "barcode_string").commit()
        val activity = Host.launch().get()
        // A String or a ByteArray goes into the extra; any other value, such as null, sends the
        // intent without the extra.
        fun scan(value: Any?) = Host.broadcast(Intent("com.example.SCAN").apply {
            when (value) {
                is String -> putExtra("barcode_string", value)
                is ByteArray -> putExtra("barcode_string", value)
            }
        })
        // An empty string, a lone control character and a missing extra are all refused, so the
        // buffer stays empty.
        scan("")
        scan("\u0007")
        scan(null)
        assertEquals(emptyList<Any>(), Host.buffer(activity))
        scan("2012345")
        // A byte-array extra is read as text too, so both scans land as separate rows, newest
        // first.
        scan("2012346".toByteArray())
        assertEquals(listOf("2012346" to 1, "2012345" to 1), Host.buffer(activity))
    }

    @Test
    fun volumeKeyStartsCameraScanOnlyWhenEnabled() {
        val activity = Host.launch().get()
        // With the setting off, the volume key starts nothing. Once scanStartVolKey is on, it
        // starts the ZXing scan intent with IntentIntegrator's request code.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        prefs.edit().putBoolean("scanStartVolKey", true).commit()
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode)
    }

    @Test
    fun knownMakerTerminalIsConfiguredForItsScannerBroadcast() {
        // Setting the manufacturer before launch makes the app fill in that maker's broadcast
        // action and extra and switch to interface 2. It also posts a help notification that opens
        // the maker's help address. A broadcast in that format then reaches the buffer.
        ShadowBuild.setManufacturer(app.getString(R.string.idZebra))
        val activity = Host.launch().get()
        assertEquals(app.getString(R.string.intentZebra), prefs.getString("hardwareIntent", null))
        assertEquals(app.getString(R.string.extraZebra), prefs.getString("hardwareExtra", null))
        assertEquals("2", prefs.getString("otgInterface", null))
        assertEquals(app.getString(R.string.helpZebra),
                shadowOf(helpNotification.contentIntent).savedIntent.data.toString())
        Host.broadcast(Intent(app.getString(R.string.intentZebra)).putExtra(app.getString(R.string.extraZebra), "2012345"))
        assertEquals(listOf("2012345" to 1), Host.buffer(activity))
    }

    @Test
    fun makerConfigurationKeepsOwnScannerSetting() {
        // An action the user already stored is not replaced by the maker's defaults, and no help
        // notification is posted.
        prefs.edit().putString("hardwareIntent", "com.example.SCAN").commit()
        ShadowBuild.setManufacturer(app.getString(R.string.idZebra))
        Host.launch()
        assertEquals("com.example.SCAN", prefs.getString("hardwareIntent", null))
        assertNull(helpNotification)
    }
}
