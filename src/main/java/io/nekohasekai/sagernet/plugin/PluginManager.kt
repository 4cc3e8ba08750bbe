/*
 * Plugins: the outside apps some profile types run through. A test of a profile whose plugin is
 * not installed fails with PluginNotFoundException (status 2 on the profile).
 */
package io.nekohasekai.sagernet.plugin

import java.io.FileNotFoundException

object PluginManager {

    class PluginNotFoundException(val plugin: String) : FileNotFoundException(plugin)
}
