/*
 * A dialog button listener that hands two captured values, the dialog and the pressed index to one
 * of twelve handlers chosen by the ordinal. The primary constructor stores its first value in f$1
 * and its second in f$0. The secondary constructor swaps them again, so through it f$0 ends up as
 * its second argument and f$1 as its third. Each branch casts the fields to its handler's types at
 * click time.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import android.view.MenuItem
import android.widget.EditText

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.PluginEntry

// This constructor takes the two captured values in reverse order.
class `MainActivity$$ExternalSyntheticLambda6`(o: Any?, o1: Any?, private val ordinal: Int, z: Boolean) :
    DialogInterface.OnClickListener {
    /**
     * f$0 holds the primary constructor's second value. The reversal is traced at the secondary
     * constructor.
     */
    private val `f$0`: Any? = o1
    private val `f$1`: Any? = o

    /**
     * Example: constructor(3, bean, activity) calls this(activity, bean, 3, false). That leaves
     * f$0 = bean and f$1 = activity, which is exactly what branch 3 casts.
     */
    constructor(i: Int, o: Any?, o1: Any?) : this(o1, o, i, false)

    override fun onClick(di: DialogInterface?, i: Int) {
        // Ordinals 0 to 10 are explicit. Any other value runs the MainActivity handler that takes
        // a PluginEntry.
        when (this.ordinal) {
            0 -> MainActivity.`$r8$lambda$_Mm3ZDGX8EHUhvrixMr3dYmHTeQ`(this.`f$0` as String?, this.`f$1` as MainActivity?, di, i)
            1 -> `GroupFragment$requestDeleteGroup$1$2`.`$r8$lambda$isl4VTzqvfdT6EMjSvQ9SPHs028`(this.`f$0` as GroupFragment?, this.`f$1` as ProxyGroup?, di, i)
            2 -> LiveGraphsFragment.`$r8$lambda$cDQxZQ35LCF5Q24XGKDf91Czm3c`(this.`f$0` as LiveGraphsFragment?, this.`f$1` as LiveGraphsFragment.DisplayRow?, di, i)
            // Branches 3, 4 and 9 and the else branch pass f$1 first. For them, the activity or
            // fragment must sit in f$1 and the other value in f$0.
            3 -> `MainActivity$importProfile$2`.`$r8$lambda$laXCnfMQSUBxwRRZtQzBnxL3f7E`(this.`f$1` as MainActivity?, this.`f$0` as AbstractBean?, di, i)
            4 -> `MainActivity$importSubscription$5`.`$r8$lambda$s4AfrHuMTjIHD5TrqsopZtCNq_E`(this.`f$1` as MainActivity?, this.`f$0` as ProxyGroup?, di, i)
            5 -> ConfigurationFragment.`$r8$lambda$BMCsUrf8QcKaA1eYyj49ZQAN0xs`(this.`f$0` as ConfigurationFragment?, this.`f$1` as Set<*>?, di, i)
            // The Context cast accepts any subclass of Context, such as an activity.
            6 -> ConnectionsFragment.`$r8$lambda$fzUztpJ1pRnWOGc3Mt43f4awoXM`(this.`f$0` as Array<String>?, this.`f$1` as Context?, di, i)
            7 -> GroupFragment.GroupHolder.`$r8$lambda$ByKy_PIMoCSgzh8xr9DuOz_4oGE`(this.`f$0` as GroupFragment.GroupHolder?, this.`f$1` as GroupFragment?, di, i)
            8 -> LanSharingActivity.`$r8$lambda$REXoggM6PZZt9C0wDakXDYwyH3A`(this.`f$0` as EditText?, this.`f$1` as LanSharingActivity?, di, i)
            9 -> LiveGraphsFragment.`$r8$lambda$UaT9yrcIsNQ2nwOzmepVwpcszM8`(this.`f$1` as LiveGraphsFragment?, this.`f$0` as String?, di, i)
            10 -> LogcatFragment.`$r8$lambda$CQsWbQc8fXAJ3HJZUU6vOy0grWg`(this.`f$0` as MenuItem?, this.`f$1` as LogcatFragment?, di, i)
            else -> MainActivity.`$r8$lambda$4inQbiwh94XLRNPM4r1aplpH3W0`(this.`f$1` as MainActivity?, this.`f$0` as PluginEntry?, di, i)
        }
    }
}
