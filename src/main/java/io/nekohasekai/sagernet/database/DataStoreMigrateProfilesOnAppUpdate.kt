/*
 * Walks every stored proxy, normalizing Shadowsocks cipher names and setting the mode to auto for
 * xhttp V2Ray profiles that have none. Changed entities are collected and written back in a single
 * updateProxy call. After that, currentCode is saved under last_app_version_code. The whole pass
 * runs inside runCatching, so any failure is only logged.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.shadowsocks.normalizeShadowsocksCipher
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.ktx.Logs

fun migrateProfilesOnAppUpdate(lastCode: Int, currentCode: Int) {
    runCatching {
        Logs.i("Migrating existing profiles on app update: $lastCode -> $currentCode")

        val proxyDao = SagerDatabase.proxyDao
        val allProxies = proxyDao.getAll()
        val modifiedEntities = mutableListOf<ProxyEntity>()

        for (entity in allProxies) {
            // This is a per-entity guard: a profile whose bean cannot be read is logged and
            // skipped, and the loop continues with the rest.
            try {
                val bean = entity.requireBean()
                var modified = false

                when (bean) {
                    is ShadowsocksBean -> {
                        val normalized = normalizeShadowsocksCipher(bean.method)
                        if (bean.method != normalized) {
                            bean.method = normalized
                            modified = true
                        }
                    }

                    is StandardV2RayBean -> {
                        if (bean.type == "xhttp" && bean.xhttpMode.isNullOrBlank()) {
                            bean.xhttpMode = "auto"
                            modified = true
                        }
                    }
                }

                if (modified) {
                    entity.putBean(bean)
                    modifiedEntities.add(entity)
                }
            } catch (e: Throwable) {
                Logs.w("Skipping unreadable profile during upgrade migration: ${entity.id}", e)
            }
        }

        if (modifiedEntities.isNotEmpty()) {
            proxyDao.updateProxy(modifiedEntities)
            Logs.i("Migrated and updated ${modifiedEntities.size} modified profiles on app update")
        }

        // Store the current app version code
        DataStore.configurationStore.putInt("last_app_version_code", currentCode)
    }.onFailure {
        Logs.w("Failed to execute migrateProfilesOnAppUpdate", it)
    }
}
