/*
 * Runs a Bluetooth RFCOMM server as an Android service that accepts one client at a time and
 * writes scanned strings to it through postData. Two fields hold the state that every method
 * shares: serverSocket, which is set by initBluetooth, and bluetoothSocket, which is set when
 * accept returns. The flow runs from onCreate to initBluetooth to waitingForConnection, where
 * accept blocks on a background thread, and then back to the main thread to broadcast the new
 * state and refresh the notification. initBluetooth must run first, because waitingForConnection
 * only calls accept while a server socket exists. Receiver reacts to adapter state changes, ACL
 * disconnects and the notification's stop action by closing or rebuilding these sockets.
 */
package ru.eldato.barcodescanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.UUID
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ru.eldato.barcodescanner.ui.MainActivity

/**
 * Used both when the channel is created and when the notification is built, so the two must stay
 * equal.
 */
const val CHANNEL_ID = "bluetoothscanner"
/**
 * Notification id passed to startForeground; each call with the same id replaces the notification
 * that is shown.
 */
const val SERVICE_ID = 777
const val SERVICE_NAME = "Eldato Barcode Scanner"

/**
 * Action of the broadcasts sent to listeners; the command travels in the INTENT_COMMAND extra and
 * the client name in POSNAME.
 */
const val BROADCAST_PERMISSIONS = "ru.eldato.barcode.connectPOS"
/**
 * Sent by the notification's stop button and handled in Receiver.
 */
const val BROADCAST_STOP_WAITING = "ru.eldato.barcode.STOP_WAITING"
const val REFRESH_CONNECTION = "refresh"

const val POSNAME = "posName"
const val INTENT_COMMAND = "command"

class BluetoothRFCommServer : Service() {

    private val mBinder = LocalBinder()    //сам сервис
    private var bluetoothSocket: BluetoothSocket? = null //сокет для обмена
    private var serverSocket: BluetoothServerSocket? = null //сокет для входящих соединений

    /**
     * Service record UUID of the server socket; a client must connect with this same UUID to reach
     * accept.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val receiver = Receiver()

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    //region вспомогательные параметры подключения
    fun bluetoothConnected() = bluetoothSocket != null
    /**
     * True once initBluetooth has obtained a server socket; it becomes false again only when
     * STATE_OFF clears the socket.
     */
    fun bluetoothReady() = serverSocket != null
    /**
     * Null when no client is attached; a connected device can also report a null or empty name.
     */
    fun deviceConnected() = bluetoothSocket?.remoteDevice?.name

    /**
     * Leaves serverSocket unchanged when the adapter is missing or disabled, and sets it to null
     * when listening throws; in both null cases waitingForConnection skips accept.
     */
    fun initBluetooth() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled) {
                serverSocket = try {
                    bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, sppUuid)
                } catch (e: Exception) {
                    Log.e("initBluetooth", "$e")
                    null
                }
            } else Log.e("initBluetooth", "Bluetooth is disabled. Check configuration.")
        } else Log.e("initBluetooth", "Bluetooth adapter is not available.")
    }

    /**
     * Only the refresh command carries POSNAME; with no client the extra is null.
     */
    private fun sendBroadcast(command: String = REFRESH_CONNECTION) {
        val intent = Intent(BROADCAST_PERMISSIONS)
        intent.putExtra(INTENT_COMMAND, command)
        if (command == REFRESH_CONNECTION) intent.putExtra(POSNAME, deviceConnected())
        sendBroadcast(intent)
    }

    /**
     * Closes and drops the current client and tells listeners before blocking on accept(). A new
     * wait starts only from here, so each accept() serves one client.
     */
    fun waitingForConnection() {
        bluetoothSocket?.close()
        bluetoothSocket = null
        sendBroadcast()

        // On O and later, the notification is re-posted with the waiting text; below O, foreground
        // status is dropped until a client connects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            toForeground()
        } else stopForeground(true)

        // accept blocks the worker until a client connects or the server socket is closed
        // (onDestroy, STATE_OFF), in which case the exception is only logged.
        if (bluetoothReady()) doAsync {
            try {
                bluetoothSocket = serverSocket?.accept()
                // The broadcast and notification are sent from the main thread, after
                // bluetoothSocket already holds the new client.
                uiThread {
                    sendBroadcast()
                    toForeground()
                }
            } catch (e: Exception) {
                Log.e("waitingForConnection", "$e")
            }
        }
    }

    /**
     * Also counts STATE_TURNING_ON as ready, so a caller sees true before the adapter is fully on.
     */
    fun adapterState(): Boolean {
        val adapterState = BluetoothAdapter.getDefaultAdapter()?.state
        return adapterState == BluetoothAdapter.STATE_TURNING_ON || adapterState == BluetoothAdapter.STATE_ON
    }

    inner class LocalBinder : Binder() {
        internal val service: BluetoothRFCommServer
            get() = this@BluetoothRFCommServer
    }

    /**
     * On O and later, each start command re-posts the foreground notification; the return value is
     * the Service default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            toForeground()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    internal fun toForeground() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound is cleared before the channel is created; a created channel keeps its own.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) })
        }

        // Read once and used for both the text and the button. With a client named POS-1, the text
        // is connectTo with that name and there is no button. With no client, the value is null
        // and the waiting text shows with a stop button. An empty name shows the waiting text but
        // no button.
        val deviceConnected = deviceConnected()

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
        notificationBuilder
                .setTicker(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.btBarcodeScanner))
                .setContentText(if (deviceConnected == null || deviceConnected.isEmpty()) getString(R.string.waitingBtConn)
                else getString(R.string.connectTo, deviceConnected()))

        if (deviceConnected == null)
            notificationBuilder.addAction(R.drawable.ic_stop_black_24dp,
                    getString(R.string.stopWaiting),
                    PendingIntent.getBroadcast(this, 102,
                            Intent(BROADCAST_STOP_WAITING),
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                PendingIntent.FLAG_IMMUTABLE
                            else 0
                    )
            )

        notificationBuilder.setSmallIcon(R.drawable.ic_barcodescan_white_18dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)

        val notification = notificationBuilder.build()
        startForeground(SERVICE_ID, notification)
    }

    /**
     * The receiver is registered after the first wait starts, so adapter events from then on drive
     * reconnection.
     */
    override fun onCreate() {
        super.onCreate()
        initBluetooth()
        waitingForConnection()

        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BROADCAST_STOP_WAITING)
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        // Closing the server socket also ends a pending accept, which then logs its exception.
        if (bluetoothConnected()) bluetoothSocket?.close()
        if (bluetoothReady()) serverSocket?.close()
        unregisterReceiver(receiver)
        super.onDestroy()
    }
    // endregion

    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED ->
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        // Clears both sockets so that STATE_ON rebuilds the server socket. The
                        // broadcast carries no POSNAME.
                        BluetoothAdapter.STATE_OFF -> {
                            if (bluetoothConnected()) {
                                bluetoothSocket?.close()
                                bluetoothSocket = null
                                stopForeground(true)
                            }
                            if (bluetoothReady()) {
                                serverSocket?.close()
                                serverSocket = null
                            }
                            val broadcastIntent = Intent(BROADCAST_PERMISSIONS)
                            broadcastIntent.putExtra(INTENT_COMMAND, REFRESH_CONNECTION)
                            sendBroadcast(broadcastIntent)
                        }
                        // Only the client is dropped; the server socket is kept until STATE_OFF.
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            if (bluetoothConnected()) {
                                bluetoothSocket?.close()
                                bluetoothSocket = null
                                stopForeground(true)
                            }
                            val broadcastIntent = Intent(BROADCAST_PERMISSIONS)
                            broadcastIntent.putExtra(INTENT_COMMAND, REFRESH_CONNECTION)
                            sendBroadcast(broadcastIntent)
                        }
                        BluetoothAdapter.STATE_ON -> {
                            // The server socket is rebuilt only if STATE_OFF cleared it, and a
                            // wait starts only when no client is still attached.
                            if (!bluetoothReady()) initBluetooth()
                            if (!bluetoothConnected()) waitingForConnection()
                        }
                        else -> return
                    }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // ACL events arrive for any device, so nothing happens unless a client is
                    // attached.
                    if (!bluetoothConnected()) return
                    val disconnectedDevice = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    // Only a match with the current client's address restarts the wait, which
                    // closes the old socket first.
                    when (bluetoothSocket?.remoteDevice?.address) {
                        disconnectedDevice?.address -> waitingForConnection()
                    }
                }
                // Only the notification and foreground status are removed; a pending accept keeps
                // running.
                BROADCAST_STOP_WAITING -> stopForeground(true)
            }
        }
    }

    /**
     * Returns true after the data is written and flushed. It returns false when no client is
     * attached or on an IOException, which also drops the client and starts a new wait.
     */
    fun postData(data: String): Boolean {
        if (bluetoothConnected()) {
            try {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                // The default is 10. "CRLF" appends \r\n, while null or empty appends nothing. Any
                // other value is parsed as a decimal char code, so "10" appends a line feed and
                // "13" appends a carriage return.
                val transmitSuffix = sharedPref.getString("transmitSuffix", "10")
                val dataToServer =
                        when (transmitSuffix) {
                            "CRLF" -> "$data\r\n"
                            null, "" -> data
                            else -> "$data${transmitSuffix.toByte(radix = 10).toChar()}"
                        }
                // The writer is flushed but never closed, because closing it would close the
                // socket's output stream.
                BufferedWriter(OutputStreamWriter(bluetoothSocket!!.outputStream, "ASCII")).apply {
                    write(dataToServer)
                    flush()
                }
                return true
            } catch (e: IOException) {
                Log.e("postData", "$e")
                waitingForConnection()
            }
        }
        return false
    }
}
