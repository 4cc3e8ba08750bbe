/*
 * Holds the activity and hands each member it is invoked with to onMemberClicked, keeping the
 * activity referenced while the adapter holds this object.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.StrategyMemberSnapshot

// Adapter click handler: forwards a member row click to onMemberClicked.
internal class StrategyStatsActivityOnCreate3(private val receiver: StrategyStatsActivity) : (StrategyMemberSnapshot) -> Unit {
    public override fun invoke(member: StrategyMemberSnapshot) {
        this.receiver.onMemberClicked(member)
    }

}
