/*
 * Kinds of proxy group: a basic group holds profiles added by hand, a subscription group is
 * filled from its subscription link.
 */
package io.nekohasekai.sagernet

object GroupType {
    const val BASIC = 0
    const val SUBSCRIPTION = 1
}
