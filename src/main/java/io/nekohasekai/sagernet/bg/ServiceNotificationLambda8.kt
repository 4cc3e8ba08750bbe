/*
 * Packs three captured values and a classId into a one-argument function. Id 0 casts them for
 * ServiceNotification.suspendedContent with the argument as a Builder. Every other id hands them to
 * stateChangedLambda with the argument as a service callback.
 */
package io.nekohasekai.sagernet.bg

class ServiceNotificationLambda8(private val first: Any?, private val text: String?, private val third: Any?, private val classId: Int) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        return when (classId) {
            0 -> {
                ServiceNotification.suspendedContent(first as android.content.Context, text, third as ServiceNotification, p1 as androidx.core.app.NotificationCompat.Builder)
            }
            else -> {
                // text (the profile name) and third (the message) may both be null.
                stateChangedLambda(first as BaseService.State, text, third as String?, p1 as io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback)
            }
        }
    }
}
