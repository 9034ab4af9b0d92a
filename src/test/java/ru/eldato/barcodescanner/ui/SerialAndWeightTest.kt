package ru.eldato.barcodescanner.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.eldato.barcodescanner.GS
import ru.eldato.barcodescanner.Host
import ru.eldato.barcodescanner.R
import ru.eldato.barcodescanner.database

/** Jobs 10 and 12: serial-numbered and weight-controlled items. */
@RunWith(RobolectricTestRunner::class)
class SerialAndWeightTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun item(barcode: String, serial: Int, weight: Int, tare: Int = 0, full: Int = 0) = app.database.use {
        insert("items", "barcode" to barcode, "name" to "Item $barcode", "unit" to "kg", "serial" to serial,
                "weightControl" to weight, "weightUnit" to "g", "weightTare" to tare, "weightFull" to full)
    }

    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)

    @Test
    fun serialsAreScannedDeletedWithUndoAndColouredByValidity() {
        Host.services()
        item("4601234567909", 1, 0)
        app.database.use { insert("serials_valid", "barcode" to "4601234567909", "serial" to "DR18-0001") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        Host.idle()
        Host.scan(main, "4601234567909")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SerialRequired::class.java.name, started.intent.component?.className)

        controller.pause()
        val serials = Robolectric.buildActivity(SerialRequired::class.java, started.intent).setup().get()
        Host.idle()
        assertEquals("Item 4601234567909", serials.findViewById<TextView>(R.id.itemName).text.toString())
        Host.scan(serials, "DR18-0001")
        Host.scan(serials, "0104601234567909" + "21" + "BAD-7" + GS + "93XY", "DATA_MATRIX")
        val list = serials.findViewById<RecyclerView>(R.id.listSerials)
        fun shown() = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.serial).text.toString()
        }
        assertEquals(listOf("DR18-0001", "BAD-7"), shown())

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.swapDelete).performClick()
        Host.idle()
        assertEquals(listOf("BAD-7"), shown())
        serials.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        Host.idle()
        assertEquals(listOf("DR18-0001", "BAD-7"), shown())

        controller.resume()
        Host.idle()
        val rows = main.findViewById<RecyclerView>(R.id.bufferList)
        rows.measure(exactly(480), exactly(2000))
        rows.layout(0, 0, 480, 2000)
        val colours = (0..1).associate {
            val serial = rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.serial)
            serial.text.toString() to serial.currentTextColor
        }
        assertEquals(mapOf("DR18-0001" to ContextCompat.getColor(app, R.color.colorGreen),
                "BAD-7" to ContextCompat.getColor(app, R.color.colorRed)), colours)
    }

    @Test
    fun weightIsNettoCappedAndReturnedIntoTheBuffer() {
        Host.services()
        item("4601234567916", 0, 1, tare = 50, full = 1000)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        Host.scan(main, "4601234567916")
        val started = shadowOf(main).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(WeightControlActivity::class.java, started.intent).setup()
        val weight = controller.get()
        val input = weight.findViewById<TextInputEditText>(R.id.inputWeight)

        input.setText("40")
        Host.idle()
        weight.findViewById<android.view.View>(R.id.buttonDone).performClick()
        Host.idle()
        assertFalse(weight.isFinishing)
        assertEquals(weight.getString(R.string.errWrongWeight),
                weight.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        input.setText("2000")
        Host.idle()
        assertTrue(weight.findViewById<TextView>(R.id.nettoWeight).text.contains("1000"))
        input.setText("850")
        Host.idle()
        weight.onClick(weight.findViewById(R.id.buttonDone))
        assertTrue(weight.isFinishing)
        val result = shadowOf(weight).resultIntent
        assertEquals(800, result.getIntExtra("weight", 0))

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)
        Host.idle()
        val row = Host.model(main).bufferList.value!!.single()
        assertEquals(Triple("4601234567916", 1, 800), Triple(row.barcode, row.quantity, row.weight))
    }

    @Test
    fun tareAndCapScaleWithQuantityFullReturnsQuantityTimesFullAndZeroFullMeansNoCap() {
        fun open(full: Int) = Robolectric.buildActivity(WeightControlActivity::class.java, android.content.Intent()
                .putExtra("barcode", "4601234567916").putExtra("name", "Seeds").putExtra("quantity", 2)
                .putExtra("weightTare", 50).putExtra("weightFull", full)).setup().get()
        fun netto(activity: WeightControlActivity, gross: String) = activity.run {
            findViewById<TextInputEditText>(R.id.inputWeight).setText(gross)
            Host.idle()
            findViewById<TextView>(R.id.nettoWeight).text.toString()
        }
        val capped = open(300)
        assertTrue(netto(capped, "650").contains("550"))
        assertTrue(netto(capped, "800").contains("600"))
        capped.findViewById<android.view.View>(R.id.buttonFull).performClick()
        assertEquals(600, shadowOf(capped).resultIntent.getIntExtra("weight", 0))

        val uncapped = open(0)
        assertEquals(android.view.View.GONE, uncapped.findViewById<android.view.View>(R.id.buttonFull).visibility)
        assertTrue(netto(uncapped, "5000").contains("4900"))
        assertEquals(uncapped.getString(R.string.idctWeightWrong), netto(uncapped, "100"))
    }
}
