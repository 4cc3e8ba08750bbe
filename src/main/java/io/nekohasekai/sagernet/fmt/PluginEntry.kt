/*
 * A plugin a profile needs: its id as profiles name it and the package that provides it.
 */
package io.nekohasekai.sagernet.fmt

data class PluginEntry(
    val pluginId: String,
    val packageName: String,
)
