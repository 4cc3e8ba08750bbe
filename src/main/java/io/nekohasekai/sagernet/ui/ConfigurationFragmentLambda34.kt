/*
 * Zero-argument function whose three captured values are typed only as Any and are cast at call
 * time according to classId.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment
import io.nekohasekai.sagernet.ui.ConfigurationFragment.TestDialog

// The captured values change type with classId: (TestDialog, AlertDialog, String) or (ConfigurationHolder, ProxyEntity, GroupFragment)
class ConfigurationFragmentLambda34(val receiver: Any, val argument: Any, val extra: Any, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            // classId 0 expects a TestDialog, an AlertDialog and a String. Any other value expects
            // a ConfigurationHolder, a ProxyEntity and a GroupFragment. A mismatch throws
            // ClassCastException when invoke runs, not at construction.
            0 -> ConfigurationFragment.showTestTitle(receiver as TestDialog, argument as AlertDialog, extra as String)
            else -> GroupFragment.ConfigurationHolder.urlTestProfile(receiver as GroupFragment.ConfigurationHolder, argument as ProxyEntity, extra as GroupFragment)
        }
    }
}
