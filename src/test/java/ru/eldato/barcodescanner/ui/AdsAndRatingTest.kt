/*
 * Checks that the ad block is shown only without the remove-ads purchase, and that the scan
 * counter in the default preferences drives the review request.
 */
package ru.eldato.barcodescanner.ui

import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.eldato.barcodescanner.Host
import ru.eldato.barcodescanner.PaidBilling
import ru.eldato.barcodescanner.R

@RunWith(RobolectricTestRunner::class)
class AdsAndRatingTest {
    @Test
    fun adsShownWhileUnpaidHiddenWhenPaid() {
        val unpaid = Host.launch().get()
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.adsBlock).visibility)
        // A second launch with PaidBilling runs Host.services() again, so the new activity sees
        // the purchase.
        val paid = Host.launch(billing = PaidBilling()).get()
        assertEquals(View.GONE, paid.findViewById<View>(R.id.adsBlock).visibility)
    }

    @Test
    fun thirtiethScanRequestsReview() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Each scan adds one to the counter. Starting at 28, the second scan is the thirtieth,
        // which triggers the review request.
        prefs.edit().putLong("scanCounter", 28).commit()
        val activity = Host.launch().get()
        Host.scan(activity, "4601234567893")
        assertEquals(29L, prefs.getLong("scanCounter", -1))
        Host.scan(activity, "4601234567893")
        Host.idle()
        // no Play Store here: the review flow request fails and the app starts counting again
        assertEquals(0L, prefs.getLong("scanCounter", -1))
    }
}
