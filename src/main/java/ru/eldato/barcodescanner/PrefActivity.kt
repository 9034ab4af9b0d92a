/*
 * A settings screen that hosts a preference fragment and uses the in-app billing service to offer
 * or hide an ads-removal purchase. onCreate binds the billing service and installs MyPreference
 * under PREF_FRAG_TAG. When the connection arrives, the callback checks owned purchases and either
 * removes the "removeADS" preference or makes a click on it start the purchase flow. The purchase
 * result returns through onActivityResult with request code 1001 and removes the preference on
 * success. The fragment enables dependent fields from the current list choices and keeps summaries
 * in step with stored values.
 */
package ru.eldato.barcodescanner

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

import com.android.vending.billing.IInAppBillingService

import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class PrefActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.pref_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar ?.setDisplayHomeAsUpEnabled(true)


        // Binds only while no interface is held; mServiceBilling is filled later by the connection
        // callback, not here.
        if (mServiceBilling == null) {
            val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            serviceIntent.setPackage("com.android.vending")
            // The connection result arrives asynchronously in mServiceBillingConn.
            bindService(serviceIntent, mServiceBillingConn, Context.BIND_AUTO_CREATE)
        }
        // The tag lets the billing callback and onActivityResult find this fragment again.
        fragmentManager.beginTransaction()
                .replace(R.id.prefPlace, MyPreference(), PREF_FRAG_TAG)
                .commit()
    }


    /**
     * This stays null until the service connects and is reset on disconnect; while it is null,
     * adsButton reports the item as not owned and buyRemoveADS returns without doing anything.
     */
    var mServiceBilling: IInAppBillingService? = null
    private var mServiceBillingConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mServiceBilling = null
        }

        // Runs after binding succeeds and decides whether the ads-removal entry stays visible.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mServiceBilling = IInAppBillingService.Stub.asInterface(service)
            val mPref = fragmentManager.findFragmentByTag(PREF_FRAG_TAG) as MyPreference
            val removeADS = mPref.findPreference("removeADS")
            if (!adsButton())
                removeADS ?. let { mPref.preferenceScreen ?. removePreference(it) }
            else
                removeADS ?. onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    buyRemoveADS()
                    true
                }

        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only when a service interface was received.
        if (mServiceBilling != null) {
            unbindService(mServiceBillingConn)
        }
    }

    /**
     * Returns true unless the ads-removal item is shown as owned. A null service, a thrown
     * exception, a null bundle or a non-zero response all give true. For example, an owned list of
     * ["com.ads.disable"] makes any() true, so this returns false and the preference is removed.
     */
    fun adsButton() : Boolean {
        var ownedItems: Bundle? = null
        try {
            // Uses API version 3, the "inapp" item type and no continuation token, so only the
            // first page of purchases is read.
            ownedItems = mServiceBilling ?. getPurchases(3, packageName, "inapp", null)
        }
        catch (ex: Exception) {}
        if (ownedItems == null) {
            return true
        }
        val response = ownedItems.getInt("RESPONSE_CODE")
        // 0 is the billing API's OK code; any other code is treated as "not owned".
        if (response != 0)
            return true
        // A missing list counts as empty, which leads to returning true.
        var ownedSkus:ArrayList<String> = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") ?: ArrayList()
        val r = ownedSkus.any {
           x -> x == "com.ads.disable"
        }
        return !r
    }


    /**
     * Requests a buy intent for the ads-removal item with PAYLOAD as developer payload; a null
     * service or null bundle ends the method quietly.
     */
    fun buyRemoveADS() {
        val buyIntentBundle = mServiceBilling?.getBuyIntent(3, packageName,
                "com.ads.disable", "inapp", PAYLOAD)
        if (buyIntentBundle == null)
            return
        try {
            val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")
            // Opens the store purchase screen; its outcome comes back to onActivityResult under
            // request code 1001, and any exception here is only printed.
            startIntentSenderForResult(
                    pendingIntent ?. intentSender,
                    1001, Intent(), 0, 0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // hide the "remove ads" preference once the purchase has succeeded
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Must match the request code used in buyRemoveADS.
        if (requestCode == 1001) {
            val purchaseData = intent ?. getStringExtra("INAPP_PURCHASE_DATA")

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If parsing fails, the failure is logged and the preference stays on screen.
                    val jo = JSONObject(purchaseData)
                    val sku = jo.getString("productId")
                    if (sku == "com.ads.disable") {
                        // The nullable cast lets a missing fragment skip the removal instead of
                        // throwing.
                        val mPref = fragmentManager.findFragmentByTag(PREF_FRAG_TAG) as MyPreference?
                        val removeADS = mPref ?. findPreference("removeADS")
                        mPref ?. preferenceScreen ?. removePreference(removeADS)
                    }

                } catch (e: JSONException) {
                    Log.e(packageName, "Failed to parse purchase data")
                }

            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's Up arrow closes the screen; other items are left unhandled by returning
        // false.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    companion object {
        private fun isXLargeTablet(context: Context): Boolean {
            // The infix and binds tighter than >=, so the size bits are masked out first and then
            // compared against the extra-large constant.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

        /**
         * Attaches the shared listener and then calls it once with the stored value, so the
         * summary is filled before any user change. The stored value is read with getString, so
         * only string-valued preferences fit here.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.context)
                            .getString(preference.key, ""))
        }

        /**
         * List preferences show the label of the matching entry, or no summary when the value is
         * not in the list; other preferences show the raw text. Returning true lets the change be
         * saved.
         */
        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()
            if (preference is ListPreference) {
                val listPreference = preference
                val index = listPreference.findIndexOfValue(stringValue)
                preference.setSummary(if (index >= 0) listPreference.entries[index] else null)
            } else {
                preference.setSummary(stringValue)
            }

            true
        }

    }

    class MyPreference : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            // The locales list exists from API 24 on; older versions read the single locale field.
            val locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                (resources.configuration.locales)[0]
            } else {
                resources.configuration.locale
            }
            val intdir = findPreference("integration") as PreferenceCategory
            // Together with the next check, "ru" keeps both entries, "en" drops both, and any
            // other language keeps only int1c.
            if (locale.language == "en") {
                intdir.removePreference(findPreference("int1c"))
            }
            if (locale.language != "ru") {
                intdir.removePreference(findPreference("intEvotor"))
            }

            val lpOTG = findPreference("otgInterface") as ListPreference
            val lpBT = findPreference("serialBluetoothMode") as ListPreference
            val etpOTG = findPreference("otgSuffix")
            val etpBT  = findPreference("serialBluetoothPrefix")
            val inpTrig = findPreference("hardwareIntent")
            val inpExtra = findPreference("hardwareExtra")
            val inpCat = findPreference("hardwareIntentCategory")
            val prefScanZXING = findPreference("zxingScanner")
            // The ZXing scanner option is enabled only when the device reports a camera.
            prefScanZXING.isEnabled = activity.getPackageManager().hasSystemFeature("android.hardware.camera")

            // OTG choice index 1 enables the suffix field, and index 2 enables the three
            // hardware-intent fields; any other index disables all four.
            val otgIndex = lpOTG.findIndexOfValue(lpOTG.value)
            etpOTG.isEnabled = otgIndex == 1
            inpTrig.isEnabled = otgIndex == 2
            inpExtra.isEnabled = otgIndex == 2
            inpCat.isEnabled = otgIndex == 2
            val btIndex = lpBT.findIndexOfValue(lpBT.value)
            // The Bluetooth prefix is enabled for every choice except the first.
            etpBT.isEnabled = btIndex != 0
            lpOTG.setSummary(lpOTG.entries[otgIndex])
            lpBT.setSummary(lpBT.entries[btIndex])

            // Repeats the enabling logic for the new value before it is stored. It sets its own
            // summary because this preference is not bound to the shared listener.
            lpOTG.setOnPreferenceChangeListener { preference, newValue ->
                val index = lpOTG.findIndexOfValue(newValue.toString())
                etpOTG.isEnabled = index == 1
                inpTrig.isEnabled = index == 2
                inpExtra.isEnabled = index == 2
                inpCat.isEnabled = index == 2
                val listPreference = preference as ListPreference
                val indexF = listPreference.findIndexOfValue(newValue.toString())
                preference.setSummary(if (indexF >= 0) listPreference.entries[indexF] else null)
                true
            }

            // Same pattern for Bluetooth mode: the prefix is enabled unless the first entry is
            // picked, and the summary shows the new entry's label.
            lpBT.setOnPreferenceChangeListener { preference, newValue ->
                val index = lpBT.findIndexOfValue(newValue.toString())
                etpBT.isEnabled = index != 0
                val listPreference = preference as ListPreference
                val indexF = listPreference.findIndexOfValue(newValue.toString())
                preference.setSummary(if (indexF >= 0) listPreference.entries[indexF] else null)
                true
            }


            // Bind the summaries of these preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference("transmitSuffix"))
            bindPreferenceSummaryToValue(findPreference("modeChange"))
            bindPreferenceSummaryToValue(etpOTG)
            bindPreferenceSummaryToValue(inpTrig)
            bindPreferenceSummaryToValue(inpExtra)
            bindPreferenceSummaryToValue(inpCat)
            bindPreferenceSummaryToValue(findPreference("wsUrl"))
        }

    }


}
