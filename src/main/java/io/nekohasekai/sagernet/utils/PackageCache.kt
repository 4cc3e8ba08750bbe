/*
 * The installed packages, read once from the PackageManager with their application info; until
 * the first load both maps are null. awaitLoadSync loads them on the calling thread. loadLabel
 * gives the label shown for a package (the package name when it is not installed).
 */
package io.nekohasekai.sagernet.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.nekohasekai.sagernet.SagerNet

object PackageCache {

    @Volatile
    var installedPackages: Map<String, PackageInfo>? = null
        private set

    @Volatile
    var installedApps: Map<String, ApplicationInfo>? = null
        private set

    @Synchronized
    fun awaitLoadSync() {
        if (installedPackages != null) return
        val packages = SagerNet.application.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        installedApps = packages.mapNotNull { info -> info.applicationInfo?.let { info.packageName to it } }.toMap()
        installedPackages = packages.associateBy { it.packageName }
    }

    fun loadLabel(packageName: String): String = try {
        val pm = SagerNet.application.packageManager
        pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }
}
