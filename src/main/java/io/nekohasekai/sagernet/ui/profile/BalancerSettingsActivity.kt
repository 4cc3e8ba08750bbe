/*
 * The balancer profile editor: its name, strategy and member nodes in priority order. The nodes
 * row opens BalancerNodeOrderActivity, which picks and orders them.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.internal.BalancerBean

class BalancerSettingsActivity : NodeListSettingsActivity<BalancerBean>() {

    override val preferencesResource = R.xml.balancer_preferences

    override val typeName = "Balancer"

    override fun createEntity() = BalancerBean().apply { initializeDefaultValues() }

    override fun BalancerBean.init() {
        store.putString("profileName", name)
        store.putString("balancerStrategy", strategy)
        putNodes(proxies)
    }

    override fun BalancerBean.readStore() {
        name = store.getString("profileName").orEmpty()
        strategy = store.getString("balancerStrategy") ?: BalancerBean.STRATEGY_LATENCY
        proxies = nodes().toMutableList()
    }
}
