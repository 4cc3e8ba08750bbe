/*
 * Wraps a ServiceNotification as a one-argument function in which classId picks the method that
 * receives the argument, cast to NotificationCompat.Builder. Any id other than 0, 1 or 2 goes to
 * lambdaC.
 */
package io.nekohasekai.sagernet.bg

class ServiceNotificationLambda3(private val notification: ServiceNotification, private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> notification.lambdaA(p1 as androidx.core.app.NotificationCompat.Builder)
            1 -> {
                // applyNotificationBranding's result is dropped, and this branch always returns
                // Unit.
                notification.applyNotificationBranding(p1 as androidx.core.app.NotificationCompat.Builder)
                Unit
            }
            2 -> notification.lambdaB(p1 as androidx.core.app.NotificationCompat.Builder)
            else -> notification.lambdaC(p1 as androidx.core.app.NotificationCompat.Builder)
        }
    }
}
