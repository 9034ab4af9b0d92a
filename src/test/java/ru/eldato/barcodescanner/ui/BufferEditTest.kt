/*
 * Exercises editing MainActivity's buffer through the UI. It covers the NumPad for entering or
 * changing a quantity, tapping and swiping rows, clear and snackbar undo, and how plain and serial
 * scans merge. It also covers parsing a GS1 mark code, the toolbar toggles and the site link. Each
 * click or synthetic touch is followed by Host.idle(), so the view model's LiveData and the
 * RecyclerView update before Host.buffer() or the views are read. row() fails if the requested
 * position is not laid out.
 */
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
import org.robolectric.shadows.ShadowAlertDialog
import ru.eldato.barcodescanner.GS
import ru.eldato.barcodescanner.Host
import ru.eldato.barcodescanner.R
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** Jobs 6-9, 11 and 20: the buffer edited from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BufferEditTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun row(activity: MainActivity, position: Int = 0) =
            activity.findViewById<RecyclerView>(R.id.bufferList).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Clicks the given view ids in order, idling after each click.
     */
    private fun press(activity: MainActivity, vararg keys: Int) = keys.forEach {
        activity.findViewById<android.view.View>(it).performClick()
        Host.idle()
    }

    /** A finger taps [view] at [x] pixels from its left edge (where a row's delete icon lies), through the window. */
    private fun tap(activity: MainActivity, view: View, x: Int = 20) {
        // The view's window position makes the touch land on the row's child at that x, centred
        // vertically, when it is dispatched through the decor view.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Down and up at the same time and place make a tap, not a swipe.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(
                    MotionEvent.obtain(time, time, action, at[0] + x.toFloat(), at[1] + view.height / 2f, 0))
        Host.idle()
    }

    private fun undo(activity: MainActivity) {
        // Presses the undo action the snackbar offers after a delete or clear.
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        Host.idle()
    }

    @Test
    fun numPadAsksQuantityAndCancelPutsNothing() {
        // With askQuantity on, each scan opens the NumPad. The activity is paused while the result
        // arrives, as when the camera app is in front, then resumed so the pad is shown.
        prefs().edit().putBoolean("askQuantity", true).commit()
        val controller = Host.launch()
        val activity = controller.get()
        controller.pause()
        Host.scan(activity, "4601234567893")
        controller.resume()
        Host.idle()
        // Trace: 1 then 00 gives 100, backspace gives 10, up gives 11, two downs give 9, and Enter
        // stores 9.
        press(activity, R.id.numpad1, R.id.numpad00, R.id.numpadBackspace, R.id.numpadUp,
                R.id.numpadDown, R.id.numpadDown, R.id.numpadEnter)
        assertEquals(listOf("4601234567893" to 9), Host.buffer(activity))

        controller.pause()
        Host.scan(activity, "4601234567893")
        controller.resume()
        Host.idle()
        // Cancel drops the second scan entirely, so the row stays at 9 instead of gaining a unit.
        press(activity, R.id.numpad5, R.id.numpadCancel)
        assertEquals(listOf("4601234567893" to 9), Host.buffer(activity))
    }

    @Test
    fun tapOnRowEditsQuantityAndZeroDeletesIt() {
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        // A tap opens the pad preset with the row's quantity of 1; backspace clears it and 7
        // replaces it.
        tap(activity, row(activity))
        assertEquals("1", activity.findViewById<TextView>(R.id.numpadResult).text.toString())
        press(activity, R.id.numpadBackspace, R.id.numpad7, R.id.numpadEnter)
        assertEquals(listOf("4601234567893" to 7), Host.buffer(activity))

        tap(activity, row(activity))
        // Entering 0 deletes the row instead of keeping a zero quantity.
        press(activity, R.id.numpadBackspace, R.id.numpad0, R.id.numpadEnter)
        assertEquals(emptyList<Pair<String, Int>>(), Host.buffer(activity))
    }

    @Test
    fun numPadUpDownStopAtZeroTextCountsAsZeroAndOverflowIsNotEntered() {
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "4601234567893")
        row(activity).performClick()
        Host.idle()
        val pad = activity.supportFragmentManager.findFragmentById(R.id.centralBlock) as NumPad
        fun after(vararg keys: Int) = press(activity, *keys).let { pad.inputValue }
        // From 2, two downs reach 0 and a third stays at 0. Down leaves non-numeric text alone,
        // but up counts that text as 0 and gives 1.
        assertEquals("0", after(R.id.numpadDown, R.id.numpadDown))
        assertEquals("0", after(R.id.numpadDown))
        pad.inputValue = "abc"
        assertEquals("abc", after(R.id.numpadDown))
        assertEquals("1", after(R.id.numpadUp))
        // Ten nines are pressed but the display keeps only nine. Enter then neither stores the
        // value nor closes the pad, so the row stays at 2.
        after(R.id.numpadBackspace, *IntArray(10) { R.id.numpad9 }, R.id.numpadEnter)
        assertTrue(pad.isAdded)
        assertEquals("999999999", activity.findViewById<TextView>(R.id.numpadResult).text.toString())
        assertEquals(listOf("4601234567893" to 2), Host.buffer(activity))
    }

    @Test
    fun plainScanDoesNotAddToRowWithSerial() {
        val activity = Host.launch().get()
        // Scans of the same GTIN with and without a serial stay in separate rows: the serial row
        // keeps 1 while the two plain scans merge to 2.
        Host.scan(activity, "0104601234567893" + "21" + "SER1", "DATA_MATRIX")
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "4601234567893")
        assertEquals(setOf("SER1" to 1, null to 2),
                Host.model(activity).bufferList.value!!.map { it.serial to it.quantity }.toSet())
    }

    @Test
    fun swipeDeleteAndClearAreUndone() {
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "46076540")
        // Row 1 is the older 4601234567893 row of quantity 2. Swipe delete removes it, and undo
        // restores it below the newer row.
        row(activity, 1).findViewById<android.view.View>(R.id.swapDelete).performClick()
        Host.idle()
        assertEquals(listOf("46076540" to 1), Host.buffer(activity))
        undo(activity)
        assertEquals(listOf("46076540" to 1, "4601234567893" to 2), Host.buffer(activity))

        // Clear asks for confirmation first. Undo restores every row, and a further scan adds to
        // the restored row, bringing it to 3.
        shadowOf(activity).clickMenuItem(R.id.menuClear)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(emptyList<Pair<String, Int>>(), Host.buffer(activity))
        undo(activity)
        Host.scan(activity, "4601234567893")
        assertEquals(setOf("46076540" to 1, "4601234567893" to 3), Host.buffer(activity).toSet())
    }

    @Test
    fun markCodeStoresGtinSerialAndFullCode() {
        val activity = Host.launch().get()
        // The GS character ends the serial, so the trailing 93ABC is not part of it. The row keeps
        // the GTIN, the serial and the whole code.
        val code = "0104601234567893215abcDEF${GS}93ABC"
        Host.scan(activity, code, "DATA_MATRIX")
        val row = Host.model(activity).bufferList.value!!.single()
        assertEquals(listOf("4601234567893", "5abcDEF", code), listOf(row.barcode, row.serial, row.gs1))
    }

    @Test
    fun toolbarTogglesSoundCycleAndOpensSite() {
        val activity = Host.launch().get()
        // The toolbar toggles are stored in the separate prefBarcodeScanner file, not the default
        // preferences. One click turns sound off and one turns cycle on.
        val store = app.getSharedPreferences("prefBarcodeScanner", 0)
        activity.findViewById<android.view.View>(R.id.soundButton).performClick()
        activity.findViewById<android.view.View>(R.id.cycleButton).performClick()
        assertEquals(false to true, store.getBoolean("sound", true) to store.getBoolean("cycle", false))

        activity.findViewById<android.view.View>(R.id.copyright).performClick()
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to activity.getString(R.string.mySite), site.action to site.dataString)

        // With checkActivities on, no activity resolves the view intent, so the app shows a
        // snackbar naming the site instead of opening it.
        shadowOf(app).checkActivities(true)
        activity.findViewById<android.view.View>(R.id.copyright).performClick()
        Host.idle()
        assertEquals(activity.getString(R.string.noBrowser, activity.getString(R.string.mySite)),
                activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
