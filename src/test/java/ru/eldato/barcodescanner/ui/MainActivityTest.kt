package ru.eldato.barcodescanner.ui

import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import ru.eldato.barcodescanner.BluetoothRFCommServer
import ru.eldato.barcodescanner.Host
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.database
import org.jetbrains.anko.db.insert

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun rows(activity: MainActivity) =
            activity.findViewById<RecyclerView>(R.id.bufferList).adapter!!.itemCount

    @Test
    fun startShowsNoConnectionModeAndLastBarcode() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastbarcode", "4601234567893").commit()
        Host.services()
        app.database.use { insert("items", "barcode" to "4601234567893", "name" to "Notebook", "serial" to 0,
                "weightControl" to 0, "weightTare" to 0, "weightFull" to 0) }
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        assertEquals(activity.getString(R.string.noConnection), activity.findViewById<TextView>(R.id.hello).text)
        assertEquals(activity.getString(R.string.modeDataCollector), activity.supportActionBar?.title)
        assertEquals("4601234567893", activity.findViewById<TextView>(R.id.lastBarcodeView).text)
        assertEquals("Notebook", activity.findViewById<TextView>(R.id.itemName).text)
        assertEquals(BluetoothRFCommServer::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(shadowOf(app).boundServiceConnections.size >= 2)
    }

    @Test
    fun cameraScanGoesIntoBufferAndRepeatAddsQuantity() {
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        assertEquals(1, rows(activity))
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "")
        val row = (Host.model(activity).bufferList.value!!).single()
        assertEquals("4601234567893" to 2, row.barcode to row.quantity)
    }
}
