/*
 * The chain profile editor: its name and its nodes, in the order traffic passes them. The nodes
 * row opens BalancerNodeOrderActivity, which picks and orders them.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.internal.ChainBean

class ChainSettingsActivity : NodeListSettingsActivity<ChainBean>() {

    override val preferencesResource = R.xml.chain_preferences

    override val typeName = "Chain"

    override fun createEntity() = ChainBean().apply { initializeDefaultValues() }

    override fun ChainBean.init() {
        store.putString("profileName", name)
        putNodes(proxies)
    }

    override fun ChainBean.readStore() {
        name = store.getString("profileName").orEmpty()
        proxies = nodes().toMutableList()
    }
}
