/*
 * Works like the front-proxy version, but for the landing proxy preference.
 */
package io.nekohasekai.sagernet.ui.profile

internal fun BalancerSettingsActivity.applyLandingProxyPreference() {
    landingProxyPreference?.value = LANDING_FRONT_BUILTIN_NODE_DUMMY
    refreshMatchSummaryFn?.invoke(PreviewOverrides())
}
