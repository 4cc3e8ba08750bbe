/*
 * The HTTP profile editor: the shared transport and TLS fields of StandardV2RaySettingsActivity
 * on http_preferences.
 */
package io.nekohasekai.sagernet.ui.profile

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.http.HttpBean

class HttpSettingsActivity : StandardV2RaySettingsActivity() {

    override val preferencesResource = R.xml.http_preferences

    override val typeName = "HTTP"

    override fun createEntity() = HttpBean().apply { initializeDefaultValues() }
}
