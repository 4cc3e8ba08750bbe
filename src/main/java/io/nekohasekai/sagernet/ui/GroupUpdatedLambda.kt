/*
 * Coroutine block that refreshes the group fragment's subscription info card, but only while the
 * fragment is attached and still has a view.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope

internal class GroupUpdatedLambda(
    private val fragment: ConfigurationFragment.GroupFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (fragment.isAdded && fragment.view != null) {
            fragment.updateSubscriptionInfoCard()
        }
    }
}
