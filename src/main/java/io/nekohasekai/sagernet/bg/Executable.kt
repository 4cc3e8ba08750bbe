/*
 * Ends helper executables a previous run of the app left behind: every process of this user whose
 * command line starts in the app's native library directory.
 */
package io.nekohasekai.sagernet.bg

import android.os.Process
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.io.File

object Executable {

    fun killAll() {
        val libDir = app.applicationInfo.nativeLibraryDir ?: return
        val self = Process.myPid()
        for (dir in File("/proc").listFiles() ?: return) {
            val pid = dir.name.toIntOrNull() ?: continue
            if (pid == self) continue
            val cmdline = runCatching { File(dir, "cmdline").readText() }.getOrNull() ?: continue
            if (!cmdline.startsWith(libDir)) continue
            Logs.d("kill leftover ${cmdline.substringBefore('\u0000')} ($pid)")
            Process.killProcess(pid)
        }
    }
}
