/*
 * Forwards MaterialButtonToggleGroup check events to one of two fragment handlers, passing the
 * group, the button id and the checked state through unchanged.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.button.MaterialButtonToggleGroup

// Shared toggle listener; classId selects which handler receives the event.
class LiveGraphsFragmentExternalSyntheticLambda4(
    private val fragment: LiveGraphsFragment,
    private val classId: Int,
) : MaterialButtonToggleGroup.OnButtonCheckedListener {

    override fun onButtonChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        // classId 0 selects the first handler and any other value selects the second.
        when (classId) {
            0 -> LiveGraphsFragment.toggleAction0(fragment, group, checkedId, isChecked)
            else -> LiveGraphsFragment.toggleAction1(fragment, group, checkedId, isChecked)
        }
    }
}
