/*
 * Opens the app's SQLite database through a single shared ManagedSQLiteOpenHelper that is built
 * from the application context. It holds three tables: items keyed by barcode, serials_valid tying
 * allowed serial numbers to item barcodes, and buffer holding scanned rows with quantity and
 * weight. onCreate builds all three tables in their current form. onUpgrade brings an older schema
 * up to DATABASE_VERSION through version-gated steps. Context.database is the shortcut that
 * returns the shared helper.
 */
package ru.eldato.barcodescanner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ConflictClause
import org.jetbrains.anko.db.FOREIGN_KEY
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

const val DATABASE_NAME = "ItemsBase"
/**
 * Raising this number runs onUpgrade with the stored version, so every schema change needs a
 * matching step there.
 */
const val DATABASE_VERSION = 18

//таблица для хранения эталонных данных
const val TABLE_MASTERDATA = "items"
const val ITEM_BARCODE = "barcode"
const val ITEM_NAME = "name"
const val ITEM_ADVANCED_NAME = "advanced_name"
const val ITEM_UNIT = "unit"
const val ITEM_SERIAL = "serial"
const val WEIGHT_CONTROL = "weightControl"
const val WEIGHT_UNIT = "weightUnit"
const val WEIGHT_TARE = "weightTare"
const val WEIGHT_FULL = "weightFull"
const val EXTRA_INFO = "extraInfo"

//таблица допустимых серийных номеров
const val TABLE_SERIAL_VALID = "serials_valid"
//столбец barcode для привязки к Номенклатуре
//столбец serial, содержащий символы серийного номера
const val ITEM_GS1 = "gs1code"

//таблица для хранения сканированных данных
const val TABLE_BUFFER = "buffer"
const val QUANTITY = "quantity"
const val WEIGHT = "weight"

class ItemsBaseHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Only the first call to getInstance creates the helper.
         */
        private var instance: ItemsBaseHelper? = null

        @Synchronized
        fun getInstance(ctx: Context): ItemsBaseHelper {
            if (instance == null) {
                // The application context keeps the singleton from holding on to an Activity.
                instance = ItemsBaseHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    private fun createMasterdataTable(db: SQLiteDatabase) {
        // On a duplicate barcode the IGNORE clause keeps the existing row and drops the new one
        // without an error.
        db.createTable(TABLE_MASTERDATA, true,
                ITEM_BARCODE to TEXT + PRIMARY_KEY + UNIQUE(ConflictClause.IGNORE),
                ITEM_NAME to TEXT + NOT_NULL,
                ITEM_ADVANCED_NAME to TEXT,
                ITEM_UNIT to TEXT,
                ITEM_SERIAL to INTEGER,
                WEIGHT_CONTROL to INTEGER,
                WEIGHT_UNIT to TEXT,
                WEIGHT_TARE to INTEGER,
                WEIGHT_FULL to INTEGER,
                EXTRA_INFO to TEXT)
    }

    private fun createBufferTable(db: SQLiteDatabase) {
        // Inserting the same barcode and serial again replaces the earlier row, so the buffer
        // keeps one row per pair.
        db.createTable(TABLE_BUFFER, true,
                "id" to INTEGER + PRIMARY_KEY + UNIQUE(ConflictClause.REPLACE),
                ITEM_BARCODE to TEXT,
                "serial" to TEXT,
                ITEM_GS1 to TEXT,
                QUANTITY to INTEGER,
                WEIGHT to INTEGER,
                "" to MySqlTypeImpl("UNIQUE(barcode, serial) ON CONFLICT REPLACE")
        )
    }

    private fun createSerialValid(db: SQLiteDatabase) {
        // The same barcode and serial pair replaces an existing row; barcode refers to
        // items.barcode.
        db.createTable(TABLE_SERIAL_VALID, true,
                "id" to INTEGER + PRIMARY_KEY + UNIQUE(ConflictClause.REPLACE),
                "serial" to TEXT,
                ITEM_BARCODE to TEXT,
                "" to MySqlTypeImpl("UNIQUE(barcode, serial) ON CONFLICT REPLACE"),
                FOREIGN_KEY("barcode", "items", "barcode")
        )
    }

    //создание таблицы при установке
    override fun onCreate(db: SQLiteDatabase) {
        // Items is created before serials_valid, so the foreign key refers to an existing table.
        createMasterdataTable(db)
        createSerialValid(db)
        createBufferTable(db)
    }

    //обновление при необходимости
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Steps are cumulative and run in order: upgrading from 15 applies the 16, 17 and 18
        // steps. Before 14 the tables are rebuilt in their current form, so the column steps are
        // skipped for them.
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE $TABLE_MASTERDATA RENAME TO old$TABLE_MASTERDATA;")
            db.execSQL("ALTER TABLE $TABLE_BUFFER RENAME TO old$TABLE_BUFFER;")

            createMasterdataTable(db)
            createBufferTable(db)

            // Assumes the old items table has exactly barcode, name, advanced_name and unit in
            // that order; serial is set to 0 for each copied row.
            db.execSQL("INSERT INTO $TABLE_MASTERDATA " +
                    "($ITEM_BARCODE, $ITEM_NAME, $ITEM_ADVANCED_NAME, $ITEM_UNIT, $ITEM_SERIAL) " +
                    "SELECT *,0 FROM old$TABLE_MASTERDATA;")

            // Assumes the old buffer has exactly id, barcode and quantity in order; serial becomes
            // NULL.
            db.execSQL("INSERT INTO $TABLE_BUFFER " +
                    "(id, $ITEM_BARCODE, $QUANTITY, serial) " +
                    "SELECT *,NULL FROM old$TABLE_BUFFER;")

            db.dropTable("old$TABLE_BUFFER", true)
            db.dropTable("old$TABLE_MASTERDATA", true)
        }
        // Versions before 15 have no serials_valid table.
        if (oldVersion < 15) createSerialValid(db)

        // Versions 14 and 15 lack gs1code; below 14 the rebuilt buffer already has it.
        if (oldVersion in 14..15)
            db.execSQL("ALTER TABLE $TABLE_BUFFER ADD COLUMN $ITEM_GS1 TEXT;")

        // For 14 to 16 the weight columns are added first. For 13, for example, the rebuilt tables
        // already have them and only the UPDATEs run, replacing NULLs with 0 and empty units.
        if (oldVersion < 17) {
            if (oldVersion >= 14) {
                db.execSQL("ALTER TABLE $TABLE_MASTERDATA ADD COLUMN $WEIGHT_CONTROL INTEGER;")
                db.execSQL("ALTER TABLE $TABLE_MASTERDATA ADD COLUMN $WEIGHT_UNIT TEXT;")
                db.execSQL("ALTER TABLE $TABLE_MASTERDATA ADD COLUMN $WEIGHT_TARE INTEGER;")
                db.execSQL("ALTER TABLE $TABLE_MASTERDATA ADD COLUMN $WEIGHT_FULL INTEGER;")
                db.execSQL("ALTER TABLE $TABLE_BUFFER ADD COLUMN $WEIGHT INTEGER;")
            }
            db.execSQL("UPDATE $TABLE_MASTERDATA SET $WEIGHT_CONTROL = 0, $WEIGHT_UNIT = '', $WEIGHT_TARE = 0, $WEIGHT_FULL = 0;")
            db.execSQL("UPDATE $TABLE_BUFFER SET $WEIGHT=0;")
        }
        // Below 14 the rebuilt items table already contains extraInfo.
        if (oldVersion in 14..17) db.execSQL("ALTER TABLE $TABLE_MASTERDATA ADD COLUMN $EXTRA_INFO TEXT;")
    }
}

/**
 * Always returns the one shared helper, whichever Context asks.
 */
val Context.database: ItemsBaseHelper
    get() = ItemsBaseHelper.getInstance(applicationContext)
