package ru.eldato.barcodescanner

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.vending.billing.BillingServiceStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import ru.eldato.barcodescanner.ui.MainActivity

/**
 * The host's part that Android plays on a device: it creates and starts BluetoothRFCommServer and
 * hands its binder, and the billing stand-in's, to whoever binds them; then it launches
 * MainActivity through create/start/resume.
 */
object Host {
    lateinit var bluetooth: ServiceController<BluetoothRFCommServer>

    fun services(billing: IBinder = BillingServiceStandIn()) {
        val app = RuntimeEnvironment.getApplication()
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

    fun launch(intent: Intent? = null, billing: IBinder = BillingServiceStandIn()): ActivityController<MainActivity> {
        services(billing)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
