/*
 * The Application. For now it only records itself as the process-wide context that the data layer
 * (Room databases, preference stores) is opened with; it is set before any onCreate runs.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.content.Context

class SagerNet : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        fun isInitialized() = ::application.isInitialized
    }
}
