/*
 * Installs MultiDex as the base context attaches, so classes in secondary dex files are loadable
 * afterwards.
 */
package ru.eldato.barcodescanner

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex

class MyApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
