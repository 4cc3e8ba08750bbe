/*
 * An engine instance built from one profile: init() turns the profile into the engine's config
 * and creates the engine, launch() starts it, close() stops its helper processes and the engine.
 * What the app reads through it: the build result (config), the engine (box) and the profile.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.bg.GuardedProcessPool
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.ConfigBuildResult
import io.nekohasekai.sagernet.fmt.buildConfig
import libcore.Libcore

abstract class BoxInstance(val profile: ProxyEntity) : AutoCloseable {

    lateinit var config: ConfigBuildResult
    lateinit var box: libcore.BoxInstance

    /** The build result, or null before init(). */
    val safeConfig: ConfigBuildResult?
        get() = if (::config.isInitialized) config else null

    /** True once init() has created the engine. */
    val isInitialized: Boolean
        get() = ::box.isInitialized

    var processes: GuardedProcessPool? = null

    open suspend fun init() {
        config = buildConfig(profile)
        box = Libcore.newSingBoxInstance(config.config, null)
    }

    open fun launch() {
        box.start()
    }

    override fun close() {
        processes?.close()
        processes = null
        if (isInitialized) box.close()
    }
}
