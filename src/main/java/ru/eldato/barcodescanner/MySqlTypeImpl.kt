/*
 * Renders an Anko SQL column type as its name plus any modifiers, and adding a modifier returns a
 * new instance with that text appended after a space.
 */
package ru.eldato.barcodescanner

import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.SqlTypeModifier

open class MySqlTypeImpl(override val name: String, private val modifiers: String? = null) : SqlType {
    override fun render() =
            if (modifiers == null)
                name
            else
                "${name} ${modifiers}"

    override fun plus(m: SqlTypeModifier): SqlType {
        return MySqlTypeImpl(name, if (modifiers == null) m.modifier else "$modifiers ${m.modifier}")
    }
}
