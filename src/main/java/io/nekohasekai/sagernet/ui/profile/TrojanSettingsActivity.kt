/*
 * The Trojan profile editor: the shared transport and TLS fields of StandardV2RaySettingsActivity
 * on trojan_preferences.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean

class TrojanSettingsActivity : StandardV2RaySettingsActivity() {

    override val preferencesResource = R.xml.trojan_preferences

    override val typeName = "Trojan"

    override fun createEntity() = TrojanBean().apply { initializeDefaultValues() }
}
