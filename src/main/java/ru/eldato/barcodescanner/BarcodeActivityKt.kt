@file:JvmName("BarcodeActivityKt")

package ru.eldato.barcodescanner

import java.net.URL

const val GS = 29.toChar()

fun String.canBeUrl(): Boolean = try {
    URL(this)
    true
} catch (ex: Exception) {
    false
}
