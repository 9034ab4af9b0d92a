package ru.eldato.barcodescanner.ui

fun ByteArray.hexPrint() : String {
    val s = StringBuilder(size * 2)
    this.forEach{
        s.append(String.format("", it))
    }
    return s.toString()
}
fun String.validBarcode() =
    this.matches("".toRegex())

fun String.isMarkCode() =
    this.split(*charArrayOf())
        .any{ it.matches("^01[0-9]{14}21[[:ascii:]]*$".toRegex()) }
fun String.getGtin() = this.split(*charArrayOf())
    .firstOrNull{ it.matches("^01[0-9]{14}21[[:ascii:]]*$".toRegex()) }
    ?.removePrefix("01")?.substring(0,14)?.trimStart('0')
fun String.getSerial() = this.split(*charArrayOf())
    .firstOrNull{ it.matches("^01[0-9]{14}21[[:ascii:]]*$".toRegex()) }
    ?.substring(18)
