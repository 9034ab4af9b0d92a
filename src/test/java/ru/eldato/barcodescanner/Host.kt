package ru.eldato.barcodescanner

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import com.android.vending.billing.BillingServiceStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ru.eldato.barcodescanner.ui.MainActivity
import java.time.Duration

/**
 * The host's part that Android plays on a device: a camera and a Bluetooth adapter that is on;
 * it creates and starts BluetoothRFCommServer and hands its binder, and the billing stand-in's,
 * to whoever binds them; it launches MainActivity through create/start/resume and delivers the
 * camera app's scan results.
 */
object Host {
    lateinit var bluetooth: ServiceController<BluetoothRFCommServer>

    fun services(billing: IBinder = BillingServiceStandIn()) {
        val app = RuntimeEnvironment.getApplication()
        freshInstall()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bluetooth = Robolectric.buildService(BluetoothRFCommServer::class.java).create().startCommand(0, 1)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, BluetoothRFCommServer::class.java),
                ComponentName(app, BluetoothRFCommServer::class.java),
                bluetooth.get().onBind(Intent()))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                ComponentName("com.android.vending", "InAppBillingService"),
                billing)
    }

    /**
     * A fresh install: neither the database helper of an earlier test nor lifecycle's view-model
     * factory, which keeps the first test's Application (and so its data folder), is kept.
     */
    fun freshInstall() {
        ItemsBaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
                .apply { isAccessible = true }.set(null, null)
    }

    fun launch(intent: Intent? = null, billing: IBinder = BillingServiceStandIn()): ActivityController<MainActivity> {
        services(billing)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** Runs what is due on the main thread, frames included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Idles the main thread until [done] holds (network and background work). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** The activity's own view model (the same instance that `by viewModels()` gives it). */
    fun model(activity: MainActivity) = androidx.lifecycle.ViewModelProvider(activity)[ru.eldato.barcodescanner.ui.MainViewModel::class.java]

    /** MainActivity's buffer list as (barcode, quantity) pairs. */
    fun buffer(activity: MainActivity) = model(activity).bufferList.value!!.map { it.barcode to it.quantity }

    /** Another part of the system sends [intent] to the app's receivers. */
    fun broadcast(intent: Intent) = RuntimeEnvironment.getApplication().sendBroadcast(intent).also { idle() }

    /** The camera app answers the scan that [activity] starts with [text]. */
    fun scan(activity: ru.eldato.barcodescanner.BarcodeActivity, text: String, format: String = "EAN_13") {
        activity.scan()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format))
        idle()
    }
}
