/*
 * Wraps handleIndexSelected as a Function1 taking a nullable index and passes that index through
 * unchanged, null included, after the captured list, fragment, preference and shared Ref.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import kotlin.jvm.internal.Ref

    private class BalancerSettingsIndexListener(
        private val activity: BalancerSettingsActivity,
        private val list: MutableList<*>,
        private val compat: PreferenceFragmentCompat,
        private val preference: Preference,
        private val ref: Ref.ObjectRef<*>,
    ) : Function1<Int?, Unit> {
        override fun invoke(index: Int?) {
            handleIndexSelected(activity, list, compat, preference, ref, index)
        }

    }
