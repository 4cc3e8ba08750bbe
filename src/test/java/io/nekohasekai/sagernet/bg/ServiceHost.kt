package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.Action
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The system's side of a service in tests: it creates [cls], hands its binder to the app's
 * connections (Action.SERVICE) and runs the start command when the app starts the service.
 */
class ServiceHost<T : Service>(private val cls: Class<T>) {

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(cls).create()
    val service: T get() = controller.get()

    init {
        val bind = Intent(Action.SERVICE).setClassName(app, cls.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
    }

    /** The system ends the service (as when it is stopped or its process goes). */
    fun destroy() {
        controller.destroy()
    }

    /** Runs the start command for the service start the app asked for last. */
    fun startRequested() {
        val started = shadowOf(app).nextStartedService
        assertEquals(cls.name, started.component!!.className)
        controller.withIntent(started).startCommand(0, 1)
    }

    companion object {
        /** Runs the main thread's queue until [cond] holds (work on other threads may post to it). */
        fun idleUntil(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
