package ru.eldato.barcodescanner

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way Android does (launcher intent to MainActivity) and prints its main
 * screen. Not a test: run it with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Host.launch().get()
        fun shown(id: Int) = if (activity.findViewById<View>(id).isShown) "shown" else "hidden"
        println("""
            |title:        ${activity.supportActionBar?.title}
            |connection:   ${activity.findViewById<TextView>(R.id.hello).text}
            |last barcode: ${activity.findViewById<TextView>(R.id.lastBarcodeView).text}
            |item:         ${activity.findViewById<TextView>(R.id.itemName).text}
            |scan button:  ${shown(R.id.scanButton)}
            |transmit:     ${shown(R.id.transmitButton)}
            |ads block:    ${shown(R.id.adsBlock)}
            """.trimMargin())
    }
}
