// Stand-in for the Play billing AIDL interface (com.android.vending.billing.IInAppBillingService)
// and for the billing service behind it: BillingServiceStandIn always answers "nothing bought".
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IInAppBillingService : IInterface {
    fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle

    fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle

    /** The in-process binder: asInterface hands back the service object itself. */
    abstract class Stub : Binder(), IInAppBillingService {
        override fun asBinder(): IBinder = this

        companion object {
            fun asInterface(obj: IBinder?): IInAppBillingService? = obj as? IInAppBillingService
        }
    }
}

/** Billing that is never paid: no owned items, and no purchase can start (billing unavailable). */
open class BillingServiceStandIn : IInAppBillingService.Stub() {
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) =
        Bundle().apply {
            putInt("RESPONSE_CODE", 0)
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
        }

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?) =
        Bundle().apply { putInt("RESPONSE_CODE", 3) }
}
