/*
 * No-argument function that calls one of two GroupFragment handlers on the captured fragment and
 * returns its result. classId 0 selects the first.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment

class ConfigurationFragmentGroupFragmentLambda19(val fragment: GroupFragment, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> GroupFragment.invokeLambda0(fragment)
            else -> GroupFragment.invokeLambda1(fragment)
        }
    }
}
