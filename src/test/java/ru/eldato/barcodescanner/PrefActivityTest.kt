/*
 * Checks the settings screen that PrefActivity builds: summaries for default values, and which
 * fields are enabled for the stored scanner and Bluetooth modes. It also checks the integration
 * entries that depend on the locale and the remove-ads entry that depends on billing. settings()
 * stores string preferences, starts the services with the given billing binder, builds the
 * activity and returns its preference fragment found by tag. PaidBilling makes the app see the
 * remove-ads product as bought.
 */
package ru.eldato.barcodescanner

import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import com.android.vending.billing.BillingServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Billing that lists the remove-ads purchase as owned. */
internal class PaidBilling : BillingServiceStandIn() {
    /**
     * Keeps the base result and replaces its purchased-items list with the single remove-ads
     * product id.
     */
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) =
            super.getPurchases(apiVersion, packageName, type, continuationToken)
                    .apply { putStringArrayList("INAPP_PURCHASE_ITEM_LIST", arrayListOf("com.ads.disable")) }
}

@RunWith(RobolectricTestRunner::class)
class PrefActivityTest {
    /**
     * Preferences are committed before Host.services() and the activity build, so PrefActivity
     * reads them on creation.
     */
    private fun settings(billing: android.os.IBinder = BillingServiceStandIn(), vararg prefs: Pair<String, String>): PrefActivity.MyPreference {
        val edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        prefs.forEach { (k, v) -> edit.putString(k, v) }
        edit.commit()
        Host.services(billing)
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        Host.idle()
        @Suppress("DEPRECATION")
        return activity.fragmentManager.findFragmentByTag(PREF_FRAG_TAG) as PrefActivity.MyPreference
    }

    @Suppress("DEPRECATION")
    private fun PrefActivity.MyPreference.pref(key: String): Preference? = findPreference(key)

    @Test
    fun defaultsShowSummariesDisableModeFieldsAndOfferRemoveAds() {
        // Only wsUrl is stored, so its summary shows that address. Every other value is a default,
        // and with defaults each mode-dependent field is disabled.
        val f = settings(prefs = arrayOf("wsUrl" to "http://localhost:8765"))
        assertEquals("Camera", f.pref("otgInterface")!!.summary)
        assertEquals("LF (10)", f.pref("transmitSuffix")!!.summary)
        assertEquals("http://localhost:8765", f.pref("wsUrl")!!.summary)
        assertEquals("13", f.pref("otgSuffix")!!.summary)
        listOf("otgSuffix", "hardwareIntent", "hardwareExtra", "hardwareIntentCategory", "serialBluetoothPrefix")
                .forEach { assertFalse(it, f.pref(it)!!.isEnabled) }
        // English: neither the 1C nor the Evotor entry
        assertNull(f.pref("int1c"))
        assertNull(f.pref("intEvotor"))
        // unpaid: remove-ads is offered and clickable
        assertNotNull(f.pref("removeADS")!!.onPreferenceClickListener)
    }

    @Test
    @Config(qualifiers = "ru")
    fun storedModesEnableTheirFieldsRussianKeepsIntegrationsPaidHidesRemoveAds() {
        // Interface 2 enables the broadcast fields and Bluetooth mode 1 enables the serial prefix,
        // while the OTG suffix stays off. Under the ru qualifier the 1C and Evotor entries exist,
        // and with the purchase owned the remove-ads entry is removed.
        val f = settings(PaidBilling(), "otgInterface" to "2", "serialBluetoothMode" to "1")
        listOf("hardwareIntent", "hardwareExtra", "hardwareIntentCategory", "serialBluetoothPrefix")
                .forEach { assertTrue(it, f.pref(it)!!.isEnabled) }
        assertFalse(f.pref("otgSuffix")!!.isEnabled)
        assertNotNull(f.pref("int1c"))
        assertNotNull(f.pref("intEvotor"))
        assertNull(f.pref("removeADS"))
    }

    @Test
    fun choosingModesSwitchesFields() {
        val f = settings()
        val otg = f.pref("otgInterface") as ListPreference
        // Calls the listener directly, as the preference would on a user's choice. Returning true
        // lets the value be stored; the listener updates the summary, turns the interface 1 field
        // on and turns the broadcast fields off.
        assertTrue(otg.onPreferenceChangeListener.onPreferenceChange(otg, "1"))
        assertEquals("OTG (keyboard) scanner", otg.summary)
        assertTrue(f.pref("otgSuffix")!!.isEnabled)
        assertFalse(f.pref("hardwareIntent")!!.isEnabled)
        val bt = f.pref("serialBluetoothMode") as ListPreference
        // Mode 3 enables the prefix field as well.
        bt.onPreferenceChangeListener.onPreferenceChange(bt, "3")
        assertTrue(f.pref("serialBluetoothPrefix")!!.isEnabled)
    }
}
