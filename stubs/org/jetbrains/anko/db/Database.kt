// Stand-in for Anko SQLite (org.jetbrains.anko.db): the open helper, table DDL, insert, update,
// delete and transaction that the app calls, done on android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram

/** Every use { } runs on the helper's one shared open writable database, one caller at a time. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

interface SqlType {
    val name: String
    fun render(): String
    operator fun plus(m: SqlTypeModifier): SqlType
}

interface SqlTypeModifier {
    val modifier: String
}

private class BaseSqlType(override val name: String, private val modifiers: String = "") : SqlType {
    override fun render() = if (modifiers.isEmpty()) name else "$name $modifiers"
    override fun plus(m: SqlTypeModifier): SqlType =
        BaseSqlType(name, if (modifiers.isEmpty()) m.modifier else "$modifiers ${m.modifier}")
}

private class BaseSqlTypeModifier(override val modifier: String) : SqlTypeModifier

val TEXT: SqlType = BaseSqlType("TEXT")
val INTEGER: SqlType = BaseSqlType("INTEGER")
val PRIMARY_KEY: SqlTypeModifier = BaseSqlTypeModifier("PRIMARY KEY")
val NOT_NULL: SqlTypeModifier = BaseSqlTypeModifier("NOT NULL")

enum class ConflictClause { IGNORE, REPLACE }

fun UNIQUE(conflictClause: ConflictClause): SqlTypeModifier = BaseSqlTypeModifier("UNIQUE ON CONFLICT $conflictClause")

/** A table constraint: its column name is "", so createTable renders the type text alone. */
fun FOREIGN_KEY(columnName: String, referenceTable: String, referenceColumn: String): Pair<String, SqlType> =
    "" to BaseSqlType("FOREIGN KEY($columnName) REFERENCES $referenceTable($referenceColumn)")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val body = columns.joinToString(", ") { (name, type) -> if (name.isEmpty()) type.render() else "$name ${type.render()}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}$tableName($body)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) =
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}$tableName")

/** Returns the new row id, or -1 when the insert fails. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val content = ContentValues()
    for ((key, value) in values) when (value) {
        null -> content.putNull(key)
        is Boolean -> content.put(key, value)
        is Int -> content.put(key, value)
        is String -> content.put(key, value)
        else -> throw IllegalArgumentException("Unsupported value for $key: $value")
    }
    return insert(tableName, null, content)
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var where = ""
    private var whereValues = emptyArray<Any?>()

    fun whereArgs(select: String, vararg args: Pair<String, Any?>): UpdateQueryBuilder {
        bindNamedArgs(select, args).let { where = it.first; whereValues = it.second }
        return this
    }

    /** Returns the number of rows changed. */
    fun exec(): Int {
        val sql = "UPDATE $tableName SET ${values.joinToString(", ") { "${it.first} = ?" }}" +
            if (where.isEmpty()) "" else " WHERE $where"
        return db.compileStatement(sql).use {
            it.bindAll((values.map { v -> v.second } + whereValues).toTypedArray())
            it.executeUpdateDelete()
        }
    }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

/** Returns the number of rows deleted; {name} arguments in whereClause are bound from args. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any?>): Int {
    val (where, whereValues) = bindNamedArgs(whereClause, args)
    return compileStatement("DELETE FROM $tableName" + if (where.isEmpty()) "" else " WHERE $where").use {
        it.bindAll(whereValues)
        it.executeUpdateDelete()
    }
}

/** Commits when code returns normally; an exception rolls everything back and is rethrown. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

private val NAMED_ARG = Regex("\\{([^{}]+)\\}")

/** Turns each {name} into a ? parameter and returns the values in the order they are bound. */
internal fun bindNamedArgs(where: String, args: Array<out Pair<String, Any?>>): Pair<String, Array<Any?>> {
    val byName = args.toMap()
    val bound = ArrayList<Any?>()
    val sql = NAMED_ARG.replace(where) {
        val name = it.groupValues[1]
        require(byName.containsKey(name)) { "No value given for the argument {$name}" }
        bound += byName[name]
        "?"
    }
    return sql to bound.toTypedArray()
}

internal fun SQLiteProgram.bindAll(values: Array<out Any?>) = values.forEachIndexed { i, value ->
    when (value) {
        null -> bindNull(i + 1)
        is Int -> bindLong(i + 1, value.toLong())
        else -> bindString(i + 1, value.toString())
    }
}
