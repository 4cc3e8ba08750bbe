/*
 * Sets the front proxy preference to LANDING_FRONT_BUILTIN_NODE_DUMMY and refreshes the match
 * summary with empty preview overrides.
 */
package io.nekohasekai.sagernet.ui.profile

internal const val LANDING_FRONT_BUILTIN_NODE_DUMMY = "3"

internal fun BalancerSettingsActivity.applyFrontProxyPreference() {
    frontProxyPreference?.value = LANDING_FRONT_BUILTIN_NODE_DUMMY
    refreshMatchSummaryFn?.invoke(PreviewOverrides())
}
