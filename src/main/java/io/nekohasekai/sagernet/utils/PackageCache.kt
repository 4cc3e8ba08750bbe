/*
 * The installed apps as the per-app proxy screens list them, read from the package manager each
 * time it is asked, and the label shown for a package (the package name when it is not installed).
 */
package io.nekohasekai.sagernet.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.nekohasekai.sagernet.ktx.app

object PackageCache {

    /** Every installed package that has an application, this app's own excepted. */
    fun installedApps(): List<PackageInfo> = app.packageManager.getInstalledPackages(0)
        .filter { it.applicationInfo != null && it.packageName != app.packageName }

    fun loadLabel(packageName: String): String = try {
        val pm = app.packageManager
        pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        packageName
    }
}
