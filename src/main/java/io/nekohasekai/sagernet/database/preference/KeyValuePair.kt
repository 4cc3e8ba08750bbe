/*
 * One stored setting: a key with a typed value kept as text. The type tag says how the text reads
 * back (a string set is kept one entry per line), so a value put as Long reads back as Long.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity
class KeyValuePair(
    @PrimaryKey var key: String = "",
    var valueType: Int = TYPE_UNINITIALIZED,
    var value: String = "",
) {

    companion object {
        const val TYPE_UNINITIALIZED = 0
        const val TYPE_BOOLEAN = 1
        const val TYPE_FLOAT = 2
        const val TYPE_LONG = 3
        const val TYPE_STRING = 4
        const val TYPE_STRING_SET = 5
    }

    val boolean get() = if (valueType == TYPE_BOOLEAN) value.toBoolean() else null
    val float get() = if (valueType == TYPE_FLOAT) value.toFloatOrNull() else null
    val long get() = when (valueType) {
        TYPE_LONG -> value.toLongOrNull()
        // List preferences store numbers as strings.
        TYPE_STRING -> value.toLongOrNull()
        else -> null
    }
    val string get() = when (valueType) {
        TYPE_STRING -> value
        TYPE_LONG, TYPE_BOOLEAN, TYPE_FLOAT -> value
        else -> null
    }
    val stringSet get() = if (valueType == TYPE_STRING_SET) value.lines().filter { it.isNotEmpty() }.toSet() else null

    fun put(value: Boolean) = apply { valueType = TYPE_BOOLEAN; this.value = value.toString() }
    fun put(value: Float) = apply { valueType = TYPE_FLOAT; this.value = value.toString() }
    fun put(value: Long) = apply { valueType = TYPE_LONG; this.value = value.toString() }
    fun put(value: String) = apply { valueType = TYPE_STRING; this.value = value }
    fun put(value: Set<String>) = apply { valueType = TYPE_STRING_SET; this.value = value.joinToString("\n") }

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM KeyValuePair")
        fun all(): List<KeyValuePair>

        @Query("SELECT * FROM KeyValuePair WHERE `key` = :key")
        operator fun get(key: String): KeyValuePair?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(value: KeyValuePair): Long

        @Query("DELETE FROM KeyValuePair WHERE `key` = :key")
        fun delete(key: String): Int
    }
}
