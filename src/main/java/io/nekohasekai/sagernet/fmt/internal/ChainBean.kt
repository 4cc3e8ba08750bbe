/*
 * A chain profile: the ids of the profiles traffic passes through in order; the last one is the
 * exit hop.
 */
package io.nekohasekai.sagernet.fmt.internal

import io.nekohasekai.sagernet.fmt.AbstractBean

class ChainBean : AbstractBean() {

    @JvmField
    var proxies: MutableList<Long> = ArrayList()

    override fun displayAddress() = ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
