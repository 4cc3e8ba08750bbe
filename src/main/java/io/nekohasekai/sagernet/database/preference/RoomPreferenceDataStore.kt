/*
 * A PreferenceDataStore over a KeyValuePair table: preference screens and DataStore read and write
 * the same rows. A missing key (or a value of another type) reads as the default; writing null
 * removes the key. Each write tells the registered listeners which key changed, on the writing
 * thread.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

class RoomPreferenceDataStore(private val kvPairDao: KeyValuePair.Dao) : PreferenceDataStore() {

    fun interface OnPreferenceDataStoreChangeListener {
        fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
    }

    private val listeners = java.util.concurrent.CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.add(listener)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.remove(listener)
    }

    private fun changed(key: String) = listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }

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
        changed(key)
    }

    override fun putFloat(key: String, value: Float) {
        kvPairDao.put(KeyValuePair(key).put(value))
        changed(key)
    }

    override fun putInt(key: String, value: Int) {
        kvPairDao.put(KeyValuePair(key).put(value.toLong()))
        changed(key)
    }

    override fun putLong(key: String, value: Long) {
        kvPairDao.put(KeyValuePair(key).put(value))
        changed(key)
    }

    override fun putString(key: String, value: String?) {
        if (value == null) kvPairDao.delete(key) else kvPairDao.put(KeyValuePair(key).put(value))
        changed(key)
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        if (values == null) kvPairDao.delete(key) else kvPairDao.put(KeyValuePair(key).put(values))
        changed(key)
    }

    fun remove(key: String) {
        kvPairDao.delete(key)
        changed(key)
    }

    /** Every stored pair (backups). */
    fun all(): List<KeyValuePair> = kvPairDao.all()

    /** Stores a pair as it is, type tag and all (restoring a backup). */
    fun put(pair: KeyValuePair) {
        kvPairDao.put(pair)
    }
}
