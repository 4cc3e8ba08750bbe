/*
 * Serves two roles through one class: a TabLayoutMediator strategy that configures each tab, and a
 * ToolboxCallback that relays speed-test progress text.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import libcore.ToolboxCallback

// target is a ConfigurationFragment when used as a tab strategy, a ToolboxSpeedTestActivity when used as a callback
class ConfigurationFragmentLambda32(val position: Int, val target: Any) : ToolboxCallback, TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, index: Int) {
        // This works only when target is a ConfigurationFragment, and the cast throws otherwise.
        // position is the captured value and index comes from the mediator.
        ConfigurationFragment.invokeLambda0(target as ConfigurationFragment, position, tab, index)
    }

    override fun onUpdate(update: String?) {
        // Requires target to be a ToolboxSpeedTestActivity, and the nullable update is forwarded
        // unchanged.
        ToolboxSpeedTestActivityStartSpeedTest5.invokeUpdate(target as ToolboxSpeedTestActivity, position, update)
    }

}
