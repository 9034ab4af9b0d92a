package ru.eldato.barcodescanner.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import cloud.CloudServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.eldato.barcodescanner.Host
import ru.eldato.barcodescanner.PrefActivity
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.database
import org.jetbrains.anko.db.insert
import java.net.ServerSocket
import java.nio.file.Paths
import java.security.MessageDigest

/**
 * lifecycle 2.4 keeps the first Application in a static AndroidViewModelFactory, so under
 * Robolectric a later test's MainViewModel would read an earlier test's database and preferences.
 */
@RunWith(RobolectricTestRunner::class)
class WebServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: CloudServer

    @Before fun start() { server = CloudServer.start(8765, Paths.get("stubs/cloud/data")) }
    @After fun stop() = server.stop()

    /** Rows of [sql] with [args] bound to its ? parameters, each as its columns joined with '|'. */
    private fun rows(sql: String, vararg args: String): List<String> = app.database.use {
        rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" } else null }.toList()
        }
    }

    private fun snackbars(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text && v is TextView) found += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    private fun started(activity: Activity, wanted: (Intent) -> Boolean): Intent? =
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(wanted)

    private fun oldItems() = app.database.use {
        insert("items", "barcode" to "111", "name" to "Old", "serial" to 1, "weightControl" to 0, "weightTare" to 0, "weightFull" to 0)
        insert("serials_valid", "barcode" to "111", "serial" to "OLD-1")
    }

    @Test
    fun qrLinkToJsonReplacesItemsAndSerials() {
        val activity = Host.launch().get()
        oldItems()
        Host.scan(activity, "http://localhost:8765/masterdata.json", "QR_CODE")
        val done = activity.getString(R.string.msgMasterdataUpdateSucsess)
        Host.waitFor { done in snackbars(activity) }
        assertEquals(listOf("4601234567893|Notebook A5|pcs|0", "4601234567909|Cordless drill|pcs|1",
                "4601234567916|Sunflower seeds|kg|0", "4601234567923|Green tea|pcs|0"),
                rows("SELECT barcode, name, unit, serial FROM items ORDER BY barcode"))
        assertEquals(listOf("4601234567909|DR18-0001", "4601234567909|DR18-0002", "4601234567909|DR18-0003"),
                rows("SELECT barcode, serial FROM serials_valid ORDER BY serial"))
        // the link itself is not collected as a barcode
        assertEquals(0, rows("SELECT * FROM buffer").size)
    }

    @Test
    fun missingJsonFileShows404AndKeepsItems() {
        val activity = Host.launch().get()
        oldItems()
        Host.scan(activity, "http://localhost:8765/missing.json", "QR_CODE")
        val notFound = activity.getString(R.string.msgUpdate404)
        Host.waitFor { notFound in snackbars(activity) }
        assertEquals(listOf("111|Old"), rows("SELECT barcode, name FROM items"))
        assertEquals(1, rows("SELECT * FROM serials_valid").size)
    }

    @Test
    fun viewIntentWithLinkUpdatesItems() {
        Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/masterdata.json")))
        Host.waitFor { rows("SELECT * FROM items").size == 4 }
        assertEquals(3, rows("SELECT * FROM serials_valid").size)
    }

    @Test
    fun qrUploadLinkSendsBufferWithSerialsThenOffersToClear() {
        val activity = Host.launch().get()
        val mark = "0104601234567909" + "21" + "DR18-0001"
        Host.scan(activity, mark, "DATA_MATRIX")
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "http://localhost:8765/tok1/upload", "QR_CODE")
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("http://localhost:8765/tok1/upload", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { server.uploaded("tok1") != null }
        val sent = JSONArray(server.uploaded("tok1")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .associateBy { it.getString("barcode") }
        assertEquals(setOf("4601234567909", "4601234567893"), sent.keys)
        assertFalse(sent.getValue("4601234567893").has("serials"))
        val serial = sent.getValue("4601234567909").getJSONArray("serials").getJSONObject(0)
        assertEquals(listOf("DR18-0001", mark, 1), listOf(serial.getString("serial"), serial.getString("gs1code"), serial.getInt("quantity")))
        // 200: the app offers to clear the buffer
        Host.waitFor { ShadowAlertDialog.getLatestAlertDialog() !== confirm }
        val clear = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.msgCleanRecivedData), shadowOf(clear).message.toString())
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { rows("SELECT * FROM buffer").isEmpty() }
    }

    @Test
    fun rejectedUploadShowsErrorAndDoesNotOfferClear() {
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "http://localhost:8765/upload", "QR_CODE")
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val notFound = activity.getString(R.string.msgUpload404)
        Host.waitFor { notFound in snackbars(activity) }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === confirm)
        assertEquals(1, rows("SELECT * FROM buffer").size)
    }

    @Test
    fun shareCsvUploadsBufferAndSendsLink() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("wsEnableShare", true).putString("wsUrl", "http://localhost:8765").commit()
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuShareCSV).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menuShareCSV)
        var send: Intent? = null
        Host.waitFor { send = started(activity) { it.action == Intent.ACTION_SEND }; send != null }
        val link = send!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val token = Regex("^http://localhost:8765/([^/]+)/csv$").find(link)?.groupValues?.get(1)
        assertNotNull(link, token)
        Host.waitFor { server.uploaded(token!!) != null }
        val row = JSONArray(server.uploaded(token!!)).getJSONObject(0)
        assertEquals("4601234567893" to 1, row.getString("barcode") to row.getInt("quantity"))
    }

    @Test
    fun shareWithFailedWebServiceAsksToCheckSettings() {
        val closedPort = ServerSocket(0).use { it.localPort }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("wsEnableShare", true).putString("wsUrl", "http://localhost:$closedPort").commit()
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        shadowOf(activity).clickMenuItem(R.id.menuShareJSON)
        Host.waitFor { started(activity) { it.component?.className == PrefActivity::class.java.name } != null }
        assertEquals(activity.getString(R.string.msgChekWebservicePref), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownEanNameComesFromCloud() {
        val activity = Host.launch().get()
        Host.scan(activity, "4607654321015")
        Host.waitFor { activity.findViewById<TextView>(R.id.itemName).text == "Water bottle" }
        assertEquals(listOf("Water bottle|Water bottle 0.75 l, steel|pcs"),
                rows("SELECT name, advanced_name, unit FROM items WHERE barcode = ?", "4607654321015"))
    }

    @Test
    fun hexPrintGivesTwoLowercaseDigitsPerByte() {
        assertEquals("000fff", byteArrayOf(0x00, 0x0f, 0xff.toByte()).hexPrint())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                MessageDigest.getInstance("SHA-256").digest("abc".toByteArray()).hexPrint())
    }
}
