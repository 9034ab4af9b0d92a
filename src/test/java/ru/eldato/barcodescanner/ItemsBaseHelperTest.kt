/*
 * Checks the database schema reached through app.database. A new database gets the buffer, items
 * and serials_valid tables. Files written at schema versions 13 and 17 are upgraded, keeping their
 * rows and giving new columns defaults. old() writes such a file directly with SQLiteDatabase,
 * then drops the helper singleton, so the next app.database use opens the file and runs the
 * upgrade. tables(), items() and buffer() read the result back.
 */
package ru.eldato.barcodescanner

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 23: the database is created on a fresh install and upgraded from older versions. */
@RunWith(RobolectricTestRunner::class)
class ItemsBaseHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** An older version's database: its tables, and one row each of items and buffer, bound as parameters. */
    private fun old(version: Int, tables: List<String>, item: Array<Any?>, row: Array<Any?>) {
        // The databases folder may not exist yet in a new test data directory, so it is created
        // first. Setting version marks the file as the older schema.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DATABASE_NAME).apply { parentFile!!.mkdirs() }, null).run {
            tables.forEach { execSQL(it) }
            // One placeholder per value, bound from the array, so null entries are stored as SQL
            // NULL.
            execSQL("INSERT INTO items VALUES(${item.joinToString { "?" }})", item)
            execSQL("INSERT INTO buffer VALUES(${row.joinToString { "?" }})", row)
            this.version = version
            close()
        }
        // Without this, a helper opened earlier in the run would be reused and the upgrade would
        // never run.
        Host.freshInstall()
    }

    private fun tables() = app.database.use {
        // The android% pattern filters out the platform's own tables, such as android_metadata;
        // names come back sorted.
        select("sqlite_master", "name").whereArgs("type = {type} AND name NOT LIKE {android}", "type" to "table", "android" to "android%")
                .orderBy("name").parseList(StringParser)
    }

    private fun items() = app.database.use {
        // serial and weightControl are read as Int, so upgraded rows show 0 where the older schema
        // had no such column.
        select("items", "barcode", "name", "serial", "weightControl").parseList(
                rowParser { b: String, n: String, s: Int, w: Int -> listOf(b, n, s, w) })
    }

    private fun buffer() = app.database.use {
        select("buffer", "barcode", "quantity", "weight").parseList(
                rowParser { b: String, q: Int, w: Int -> listOf(b, q, w) })
    }

    @Test
    fun freshInstallCreatesTheTables() {
        Host.freshInstall()
        assertEquals(listOf("buffer", "items", "serials_valid"), tables())
    }

    @Test
    fun versions13And17UpgradeKeepingTheirRows() {
        old(13, listOf("CREATE TABLE items(barcode TEXT PRIMARY KEY, name TEXT, advanced_name TEXT, unit TEXT)",
                "CREATE TABLE buffer(id INTEGER PRIMARY KEY, barcode TEXT, quantity INTEGER)"),
                arrayOf("46076540", "Pencil", null, "pcs"), arrayOf(5, "46076540", 3))
        // Version 13 had no serial or weight columns: after the upgrade the item reads 0 and 0,
        // and the buffer row's weight reads 0.
        assertEquals(listOf(listOf("46076540", "Pencil", 0, 0)), items())
        assertEquals(listOf(listOf("46076540", 3, 0)), buffer())
        assertEquals(listOf("buffer", "items", "serials_valid"), tables())

        // Deleted so the version 17 run starts from a new file, not from the file just upgraded.
        app.deleteDatabase(DATABASE_NAME)
        old(17, listOf("CREATE TABLE items(barcode TEXT PRIMARY KEY, name TEXT, advanced_name TEXT, unit TEXT, serial INTEGER, " +
                "weightControl INTEGER, weightUnit TEXT, weightTare INTEGER, weightFull INTEGER)",
                "CREATE TABLE buffer(id INTEGER PRIMARY KEY, barcode TEXT, serial TEXT, gs1code TEXT, quantity INTEGER, weight INTEGER)",
                "CREATE TABLE serials_valid(id INTEGER PRIMARY KEY, serial TEXT, barcode TEXT)"),
                arrayOf("46076540", "Pencil", null, "pcs", 0, 1, "g", 5, 10), arrayOf(5, "46076540", null, null, 2, 7))
        // The version 17 values survive as stored. The upgraded items table also gains an
        // extraInfo column, and selecting it counts the one existing row.
        assertEquals(listOf(listOf("46076540", "Pencil", 0, 1)), items())
        assertEquals(listOf(listOf("46076540", 2, 7)), buffer())
        assertEquals(1, app.database.use { select("items", "extraInfo").exec { count } })
    }
}
