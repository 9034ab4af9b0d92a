/*
 * Drives the Bluetooth RFCOMM server and MainActivity under Robolectric, with a shadow remote
 * device named POS-1 acting as the point-of-sale peer. The peer connects to the server socket and
 * reads what the app writes. Each test launches through Host, which creates and starts the
 * service. connect() then has the peer join and waits until the foreground notification names it.
 * Scans and transmit clicks are pumped through the main looper with Host.idle(). received() reads
 * the peer's bytes back as US-ASCII and drains the stream, so each call sees only new output.
 */
package ru.eldato.barcodescanner

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.eldato.barcodescanner.ui.MainActivity
import ru.eldato.barcodescanner.ui.getSerialPrefix

/** Jobs 4, 5, 8 (swipe transmit) and 19: the POS is Robolectric's Bluetooth peer. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Created lazily so the same named device object serves every connect and the disconnect
     * broadcast within one test. Its name is what the notification and the connection label are
     * checked against.
     */
    private val pos by lazy { adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("POS-1") } }
    /**
     * Read anew on each use, because every Host.services() call assigns a new controller.
     */
    private val service get() = Host.bluetooth.get()
    /**
     * The shadow keeps the last notification given to startForeground; it is null until the
     * service has posted one.
     */
    private val notification: Notification? get() = shadowOf(service).lastForegroundNotification
    private val notificationText get() = notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Reads the service's private serverSocket field by reflection; null means no server is
     * waiting. Comparing two reads shows whether the socket was reopened.
     */
    private fun serverSocket() = BluetoothRFCommServer::class.java.getDeclaredField("serverSocket")
            .apply { isAccessible = true }.get(service) as BluetoothServerSocket?

    /** The POS connects to the waiting server; returns the POS's end of the link. */
    private fun connect(): BluetoothSocket {
        // The shadow server socket accepts the peer and returns the peer's end of the link. The
        // service handles the accept off the main thread.
        val socket = shadowOf(serverSocket()!!).deviceConnected(pos)
        // Polls for up to ten seconds until the connected notification appears. The idle after it
        // lets the activity's status views update before the caller checks them.
        Host.waitFor { notificationText == app.getString(R.string.connectTo, "POS-1") }
        Host.idle()
        return socket
    }

    /** What the POS has read since the last call. */
    private fun BluetoothSocket.received() =
            shadowOf(this).outputStreamSink.let { String(it.readNBytes(it.available()), Charsets.US_ASCII) }

    /**
     * Clicks transmit and runs queued main-thread work, so the writes and any dialog have happened
     * before the caller checks.
     */
    private fun transmit(activity: MainActivity) =
            activity.findViewById<View>(R.id.transmitButton).performClick().also { Host.idle() }

    /**
     * Expects an alert dialog to be showing with exactly this string resource as its message, then
     * confirms it with the positive button.
     */
    private fun confirm(message: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(message), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /** Scans a mark code (GTIN 4601234567893, serial SER1) while no POS is connected, then transmits it. */
    private fun transmitMarkCode(mode: String, prefix: String = ""): String {
        // commit() stores the mode and prefix synchronously, before the activity that reads them
        // is launched.
        prefs.edit().putString("serialBluetoothMode", mode).putString("serialBluetoothPrefix", prefix).commit()
        val activity = Host.launch().get()
        // Scanned before connect(), so the code is kept in the buffer instead of being sent at
        // once.
        Host.scan(activity, MARK, "DATA_MATRIX")
        val peer = connect()
        transmit(activity)
        assertEquals(emptyList<Any>(), Host.buffer(activity))
        return peer.received()
    }

    /**
     * With a peer connected, each scan is written at once with the default LF ending and never
     * reaches the buffer. The status text shows the device name, and the LED shows the connected
     * icon.
     */
    @Test
    fun scannerModeSendsEachScanToConnectedPos() {
        val activity = Host.launch().get()
        val peer = connect()
        assertEquals("POS-1", activity.findViewById<TextView>(R.id.hello).text)
        assertEquals(R.drawable.ic_bluetooth_connected_blue_32dp,
                shadowOf(activity.findViewById<ImageView>(R.id.led).drawable).createdFromResId)
        Host.scan(activity, "4601234567893")
        assertEquals("4601234567893\n", peer.received())
        assertEquals(emptyList<Any>(), Host.buffer(activity))
    }

    @Test
    fun scanOnBrokenLinkIsCollectedAndServerWaitsAgain() {
        val activity = Host.launch().get()
        // Closing the peer's sink makes the next write fail. The scan is then kept in the buffer,
        // and the status falls back to no-connection. The final connect() only succeeds if the
        // server is listening again.
        shadowOf(connect()).outputStreamSink.close()
        Host.scan(activity, "4601234567893")
        assertEquals(listOf("4601234567893"), Host.buffer(activity).map { it.first })
        assertEquals(app.getString(R.string.noConnection), activity.findViewById<TextView>(R.id.hello).text)
        connect()
    }

    @Test
    fun transmitSuffixIsCrlfNoneOrCharacterCode() {
        val activity = Host.launch().get()
        val peer = connect()
        // Each suffix setting is checked against the bytes it appends: CRLF adds carriage return
        // and line feed, an empty value adds nothing, and a number is a character code, so 9 gives
        // a tab.
        for ((suffix, end) in listOf("CRLF" to "\r\n", "" to "", "9" to "\t")) {
            prefs.edit().putString("transmitSuffix", suffix).commit()
            Host.scan(activity, "4601234567893")
            assertEquals("4601234567893$end", peer.received())
        }
    }

    @Test
    fun transmitButtonSendsEveryItemQuantityTimesEmptiesBufferThenRepeatsLastScan() {
        // Three scans with no peer leave two rows, newest first: 2000000000015 with quantity 1,
        // then 4601234567893 with quantity 2. Transmit writes each barcode once per unit in that
        // order. A second press on the empty buffer resends only the last scanned barcode.
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "4601234567893")
        Host.scan(activity, "2000000000015")
        val peer = connect()
        transmit(activity)
        assertEquals("2000000000015\n4601234567893\n4601234567893\n", peer.received())
        assertEquals(emptyList<Any>(), Host.buffer(activity))
        transmit(activity)
        assertEquals("2000000000015\n", peer.received())
    }

    @Test
    fun serialModeOneSendsBarcodeThenPrefixedSerial() {
        // Mode 1 sends the GTIN, then the serial on its own line, preceded by the prefix built
        // from the comma-separated byte values.
        assertEquals("4601234567893\nSN:SER1\n", transmitMarkCode("1", "83,78,58"))
    }

    @Test
    fun serialPrefixSkipsValuesThatAreNoByte() {
        // Entries that are not a byte value (x, 300 and the empty one) are skipped, so five
        // entries give a two-character prefix.
        prefs.edit().putString("serialBluetoothPrefix", "83,x,300,,58").commit()
        assertEquals("S:", app.getSerialPrefix())
    }

    @Test
    fun serialModeThreeSendsGs1Form() {
        // Mode 3 sends the whole scanned GS1 string as one line instead of a GTIN and a serial.
        assertEquals("$MARK\n", transmitMarkCode("3"))
    }

    @Test
    fun moreThan99ItemsAndDroppedSerialsAskFirst() {
        // Runs the services first so the row below goes into the database the activity will use.
        // The activity is then built directly, because Host.launch() would run services() again
        // and replace the service controller.
        Host.services()
        // Quantity 100 puts more than 99 items in the buffer.
        app.database.use { insert("buffer", "barcode" to "7", "quantity" to 100) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        Host.scan(activity, MARK, "DATA_MATRIX")
        val peer = connect()
        transmit(activity)
        // Nothing is written until the big-batch dialog is confirmed. A second dialog then warns
        // about the serial before any byte is sent.
        confirm(R.string.msgBigDataBt)
        assertEquals("", peer.received())
        confirm(R.string.msgSerialBluetoothWarning)
        // The mark row is newest, so its GTIN goes first, followed by the hundred copies of the
        // inserted barcode.
        assertEquals("4601234567893\n" + "7\n".repeat(100), peer.received())
        assertEquals(emptyList<Any>(), Host.buffer(activity))
    }

    @Test
    fun swipeTransmitSendsOneAndDecrementsOnlyThatRow() {
        val activity = Host.launch().get()
        Host.scan(activity, MARK, "DATA_MATRIX")
        // These three plain scans merge into one row of quantity 3, which sits above the mark row.
        repeat(3) { Host.scan(activity, "4601234567893") }
        val peer = connect()
        val row = activity.findViewById<RecyclerView>(R.id.bufferList).findViewHolderForAdapterPosition(0)
                as MainActivity.Adapter.ViewHolder
        assertEquals(View.VISIBLE, row.swapTransmit.visibility)
        // The row's swipe transmit button sends a single barcode and lowers only that row to 2.
        // The serial row stays at 1.
        row.swapTransmit.performClick()
        Host.idle()
        assertEquals("4601234567893\n", peer.received())
        assertEquals(listOf("4601234567893" to 2, "4601234567893" to 1), Host.buffer(activity))
    }

    @Test
    fun waitingNotificationOffersStopAndConnectedOneNamesPos() {
        Host.services()
        // Before any peer connects, the waiting notification carries exactly one stop action.
        // Sending its PendingIntent takes the service out of the foreground. A later connection
        // posts a notification with no actions.
        assertEquals(app.getString(R.string.waitingBtConn), notificationText)
        val stop = notification!!.actions.single()
        assertEquals(app.getString(R.string.stopWaiting), stop.title)
        stop.actionIntent.send()
        Host.idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        connect()
        assertNull(notification!!.actions)
    }

    @Test
    fun waitsAgainAfterPeerDisconnectsOrAdapterTurnsOffAndOn() {
        Host.services()
        connect()
        val other = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        // A disconnect of an unrelated device leaves the link up. Only the POS's own disconnect
        // drops it and restores the waiting notification with its stop action.
        Host.broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        assertTrue(service.bluetoothConnected())
        Host.broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pos))
        assertFalse(service.bluetoothConnected())
        assertEquals(1, notification!!.actions.size)
        connect()

        val before = serverSocket()
        // Turning the adapter off clears both connected and ready. Turning it back on makes the
        // server open a new socket, as the identity check against the earlier one shows, and the
        // POS can then connect again.
        shadowOf(adapter).setEnabled(false)
        Host.broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertFalse(service.bluetoothConnected() || service.bluetoothReady())
        shadowOf(adapter).setEnabled(true)
        Host.broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(service.bluetoothReady())
        assertNotSame(before, serverSocket())
        connect()
    }

    private companion object {
        /**
         * GS1 text: application identifier 01 followed by the GTIN, then identifier 21 followed by
         * the serial SER1.
         */
        const val MARK = "0104601234567893" + "21" + "SER1"
    }
}
