// Stand-in for Anko SQLite (org.jetbrains.anko.db): select queries and the row parsers that turn
// cursor rows into values, run through android.database.sqlite.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

enum class SqlOrderDirection { ASC, DESC }

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var where = ""
    private var whereValues: Array<out Any?> = emptyArray()
    private var groupBy = ""
    private val orderBy = ArrayList<String>()
    private var limit = ""

    /** {name} arguments in select become bound ? parameters. */
    fun whereArgs(select: String, vararg args: Pair<String, Any?>): SelectQueryBuilder {
        // Anko writes each value into the SQL text as an escaped literal, while this stub binds it
        // as a ? parameter.
        bindNamedArgs(select, args).let { where = it.first; whereValues = it.second }
        return this
    }

    // Unlike Anko's whereSimple, this one takes no ? arguments, so the clause runs exactly as
    // written.
    fun whereSimple(select: String): SelectQueryBuilder = apply { where = select }

    fun groupBy(value: String): SelectQueryBuilder = apply { groupBy = value }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder =
        apply { orderBy += "$value $direction" }

    fun limit(count: Int): SelectQueryBuilder = apply { limit = count.toString() }

    /** Runs the query and hands the cursor to f; the cursor is closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val sql = buildString {
            append("SELECT ").append(if (columns.isEmpty()) "*" else columns.joinToString(", "))
            append(" FROM ").append(tableName)
            if (where.isNotEmpty()) append(" WHERE ").append(where)
            if (groupBy.isNotEmpty()) append(" GROUP BY ").append(groupBy)
            if (orderBy.isNotEmpty()) append(" ORDER BY ").append(orderBy.joinToString(", "))
            if (limit.isNotEmpty()) append(" LIMIT ").append(limit)
        }
        // The factory binds the values with their own types before the query first runs.
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
            query.bindAll(whereValues)
            SQLiteCursor(driver, editTable, query)
        }
        return db.rawQueryWithFactory(factory, sql, null, null).use { it.f() }
    }

    fun <T : Any> parseSingle(parser: RowParser<T>): T = exec { this.parseSingle(parser) }
    fun <T : Any> parseOpt(parser: RowParser<T>): T? = exec { this.parseOpt(parser) }
    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }
}

fun interface RowParser<T> {
    fun parseRow(columns: Array<Any?>): T
}

/**
 * Float and blob columns are read with getString here, while Anko reads them with getDouble and
 * getBlob.
 */
private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        else -> getString(it)
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val rows = ArrayList<T>()
    while (moveToNext()) rows += parser.parseRow(readRow())
    return rows
}

/** Null when there is no row; more than one row is an error. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw SQLiteException("parseOpt: the query gave $count rows, at most one expected")
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}

/** Exactly one row is expected. */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T =
    parseOpt(parser) ?: throw SQLiteException("parseSingle: the query gave no row")

/** An INTEGER column (read as Long) becomes Int where the parser declares Int; other values stay as read. */
private fun castColumn(value: Any?, type: KClass<*>): Any? =
    if (value is Long && type.javaObjectType == Int::class.javaObjectType) value.toInt() else value

/** Checks the column count, converts each column to its declared type, then builds the row. */
@PublishedApi
internal fun <R> typedRowParser(types: List<KType>, build: (Array<Any?>) -> R): RowParser<R> = RowParser { columns ->
    require(columns.size == types.size) { "The row has ${columns.size} columns, the parser takes ${types.size}" }
    // Anko's rowParser casts each column unchanged and throws SQLiteException when the column
    // count is wrong. This stub converts Long to Int for Int parameters, and a wrong count fails
    // with IllegalArgumentException.
    build(Array(columns.size) { castColumn(columns[it], types[it].classifier as KClass<*>) })
}

inline fun <reified T1, reified T2, R> rowParser(noinline parser: (T1, T2) -> R): RowParser<R> =
    typedRowParser(listOf(typeOf<T1>(), typeOf<T2>())) { parser(it[0] as T1, it[1] as T2) }

inline fun <reified T1, reified T2, reified T3, R> rowParser(noinline parser: (T1, T2, T3) -> R): RowParser<R> =
    typedRowParser(listOf(typeOf<T1>(), typeOf<T2>(), typeOf<T3>())) { parser(it[0] as T1, it[1] as T2, it[2] as T3) }

inline fun <reified T1, reified T2, reified T3, reified T4, R> rowParser(
    noinline parser: (T1, T2, T3, T4) -> R
): RowParser<R> = typedRowParser(listOf(typeOf<T1>(), typeOf<T2>(), typeOf<T3>(), typeOf<T4>())) {
    parser(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4)
}

inline fun <reified T1, reified T2, reified T3, reified T4, reified T5,
        reified T6, reified T7, reified T8, reified T9, reified T10, R> rowParser(
    noinline parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R
): RowParser<R> = typedRowParser(listOf(typeOf<T1>(), typeOf<T2>(), typeOf<T3>(), typeOf<T4>(), typeOf<T5>(),
        typeOf<T6>(), typeOf<T7>(), typeOf<T8>(), typeOf<T9>(), typeOf<T10>())) {
    parser(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5,
        it[5] as T6, it[6] as T7, it[7] as T8, it[8] as T9, it[9] as T10)
}

inline fun <reified T1, reified T2, reified T3, reified T4, reified T5, reified T6, reified T7,
        reified T8, reified T9, reified T10, reified T11, reified T12, reified T13, reified T14, R> rowParser(
    noinline parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14) -> R
): RowParser<R> = typedRowParser(listOf(typeOf<T1>(), typeOf<T2>(), typeOf<T3>(), typeOf<T4>(), typeOf<T5>(),
        typeOf<T6>(), typeOf<T7>(), typeOf<T8>(), typeOf<T9>(), typeOf<T10>(), typeOf<T11>(), typeOf<T12>(),
        typeOf<T13>(), typeOf<T14>())) {
    parser(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6, it[6] as T7,
        it[7] as T8, it[8] as T9, it[9] as T10, it[10] as T11, it[11] as T12, it[12] as T13, it[13] as T14)
}

/** Builds T with its public constructor whose parameter count matches the row. */
inline fun <reified T : Any> classParser(): RowParser<T> = constructorParser(T::class.java)

@PublishedApi
internal fun <T : Any> constructorParser(type: Class<T>): RowParser<T> = RowParser { columns ->
    val constructor = type.constructors.singleOrNull { it.parameterTypes.size == columns.size }
        ?: throw IllegalArgumentException("${type.name} has no single constructor of ${columns.size} parameters")
    val types = constructor.parameterTypes
    type.cast(constructor.newInstance(*Array(columns.size) { castColumn(columns[it], types[it].kotlin) }))!!
}

object IntParser : RowParser<Int> {
    override fun parseRow(columns: Array<Any?>) = castColumn(columns.single(), Int::class) as Int
}
val intParser: RowParser<Int> = IntParser
object StringParser : RowParser<String> {
    override fun parseRow(columns: Array<Any?>) = castColumn(columns.single(), String::class) as String
}
