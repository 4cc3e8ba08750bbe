/*
 * A PreferenceDataStore over a KeyValuePair table: preference screens and DataStore read and write
 * the same rows. A missing key (or a value of another type) reads as the default; writing null
 * removes the key.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

class RoomPreferenceDataStore(private val kvPairDao: KeyValuePair.Dao) : PreferenceDataStore() {

    fun getBoolean(key: String) = kvPairDao[key]?.boolean
    fun getFloat(key: String) = kvPairDao[key]?.float
    fun getInt(key: String) = kvPairDao[key]?.long?.toInt()
    fun getLong(key: String) = kvPairDao[key]?.long
    fun getString(key: String) = kvPairDao[key]?.string
    fun getStringSet(key: String) = kvPairDao[key]?.stringSet

    override fun getBoolean(key: String, defValue: Boolean) = getBoolean(key) ?: defValue
    override fun getFloat(key: String, defValue: Float) = getFloat(key) ?: defValue
    override fun getInt(key: String, defValue: Int) = getInt(key) ?: defValue
    override fun getLong(key: String, defValue: Long) = getLong(key) ?: defValue
    override fun getString(key: String, defValue: String?) = getString(key) ?: defValue
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = getStringSet(key)?.toMutableSet() ?: defValues

    override fun putBoolean(key: String, value: Boolean) {
        kvPairDao.put(KeyValuePair(key).put(value))
    }

    override fun putFloat(key: String, value: Float) {
        kvPairDao.put(KeyValuePair(key).put(value))
    }

    override fun putInt(key: String, value: Int) {
        kvPairDao.put(KeyValuePair(key).put(value.toLong()))
    }

    override fun putLong(key: String, value: Long) {
        kvPairDao.put(KeyValuePair(key).put(value))
    }

    override fun putString(key: String, value: String?) {
        if (value == null) remove(key) else kvPairDao.put(KeyValuePair(key).put(value))
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        if (values == null) remove(key) else kvPairDao.put(KeyValuePair(key).put(values))
    }

    fun remove(key: String) = kvPairDao.delete(key)

    /** Every stored pair (backups). */
    fun all(): List<KeyValuePair> = kvPairDao.all()

    /** Stores a pair as it is, type tag and all (restoring a backup). */
    fun put(pair: KeyValuePair) {
        kvPairDao.put(pair)
    }
}
