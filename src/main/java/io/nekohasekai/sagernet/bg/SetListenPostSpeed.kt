/*
 * smartAutoStop turns the notification's speed feed off through the JVM setter name.
 */
package io.nekohasekai.sagernet.bg

internal fun ServiceNotification.setListenPostSpeed(v: Boolean) {
    listenPostSpeed = v
}
