/*
 * One web dashboard of the controller: a name and the URL the dashboard page opens. The preset
 * entry is the controller's own UI on the local Clash API port and cannot be edited or deleted;
 * the entries the user adds are kept as a JSON list in the settings store. The default entry is
 * the one the page opens first; with none marked, the preset is.
 */
package io.nekohasekai.sagernet.ui.dashboard

import io.nekohasekai.sagernet.database.DataStore
import org.json.JSONArray
import org.json.JSONObject

data class DashboardItem(
    val name: String,
    val url: String,
    val isDefault: Boolean = false,
    val isPreset: Boolean = false,
) {

    companion object {
        private const val KEY = "dashboards"
        private const val PRESET_URL = "http://127.0.0.1:9090/ui/"

        /** The preset first, then the user's entries in the order they were added. */
        fun load(): List<DashboardItem> {
            val saved = runCatching { JSONArray(DataStore.configurationStore.getString(KEY) ?: "[]") }
                .getOrDefault(JSONArray())
            val items = (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }.map {
                DashboardItem(it.optString("name"), it.optString("url"), it.optBoolean("default"))
            }
            return listOf(DashboardItem("Clash API", PRESET_URL, items.none { it.isDefault }, true)) + items
        }

        /** Stores the user's entries of [items]; the preset is never stored. */
        fun save(items: List<DashboardItem>) {
            val array = JSONArray()
            items.filterNot { it.isPreset }.forEach {
                array.put(JSONObject().put("name", it.name).put("url", it.url).put("default", it.isDefault))
            }
            DataStore.configurationStore.putString(KEY, array.toString())
        }
    }
}
