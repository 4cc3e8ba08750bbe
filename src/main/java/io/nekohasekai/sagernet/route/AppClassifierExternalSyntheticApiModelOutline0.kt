/*
 * Creates Android CloseGuard instances and opens them with one fixed message.
 */
package io.nekohasekai.sagernet.route

import android.util.CloseGuard

internal fun CloseGuard.openCloseGuard(): Unit = open("response.body().close()")
internal fun createCloseGuard(): CloseGuard = CloseGuard()
