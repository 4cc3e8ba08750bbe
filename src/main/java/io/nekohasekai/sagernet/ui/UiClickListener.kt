/*
 * Shares one click-listener type across many screens: classId picks the target handler, and first
 * and second are the untyped arguments that handler expects. Each branch casts them to its
 * required types, so a listener built with mismatched arguments throws ClassCastException only
 * when it is clicked, not when it is constructed. Keeping each classId paired with the right
 * argument types is therefore the contract every creator must hold, since nothing else checks it.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import io.nekohasekai.sagernet.bg.StrategyMemberSnapshot
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.utils.DnsQueryRecordModel
import io.nekohasekai.sagernet.utils.RuleSetMatchModel
import io.nekohasekai.sagernet.utils.ServiceStatusItem
import io.nekohasekai.sagernet.widget.LiveChartView
import kotlin.jvm.internal.Ref

class UiClickListener(
    val classId: Int,
    val first: Any?,
    val second: Any?,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            // Ids 0, 9, 16, 20 and 24 all pair a screen with a String and differ only in which
            // screen's onValueClick receives it.
            0 -> IperfActivity.onValueClick(first as IperfActivity, second as String, view)
            1 -> IpLookupActivity.onIpCardClick(
                first as IpLookupActivity,
                second as IpLookupActivity.IpCardEntry, view
            )
            2 -> LiveGraphsFragment.onDisplayRowClick(
                first as LiveGraphsFragment,
                second as LiveGraphsFragment.DisplayRow, view
            )
            3 -> {
                // Here first is the adapter rather than an activity, and the member snapshot is
                // handed to a static handler on its ViewHolder.
                val snapshot = second as StrategyMemberSnapshot
                StrategyStatsActivity.StrategyMemberAdapter.ViewHolder.onMemberClick(
                    first as StrategyStatsActivity.StrategyMemberAdapter,
                    snapshot, view
                )
            }
            4 -> ToolboxSpeedTestActivity.onSpeedSheetClick(
                first as ToolboxSpeedTestActivity,
                second as ToolboxSpeedTestActivity.SpeedSheet, view
            )
            5 -> AssetsActivity.onSuggestionClick(first as EditText, second as String, view)
            // The order differs here: first must be a Map and second the GroupFragment, and the
            // star-projected cast checks only that first is a Map, not its key or value types.
            6 -> ConfigurationFragment.onGroupFragmentClick(
                first as Map<*, *>,
                second as ConfigurationFragment.GroupFragment, view
            )
            7 -> ConfigurationFragment.onSearchAutoCompleteClick(
                first as ConfigurationFragment,
                second as SearchView.SearchAutoComplete, view
            )
            8 -> ConfigurationFragment.onSearchViewClick(
                first as ConfigurationFragment,
                second as SearchView, view
            )
            9 -> DnsQueryActivity.onValueClick(first as DnsQueryActivity, second as String, view)
            10 -> DnsQueryActivity.onRecordClick(
                first as DnsQueryActivity,
                second as DnsQueryRecordModel, view
            )
            11 -> {
                // Ids 11 and 12 both take the GroupFragment as first; 11 expects a ProxyGroup and
                // 12 a GroupHolder, and both go to static methods on GroupHolder.
                val group = second as ProxyGroup
                GroupFragment.GroupHolder.onGroupEdit(first as GroupFragment, group, view)
            }
            12 -> {
                val holder = second as GroupFragment.GroupHolder
                GroupFragment.GroupHolder.onGroupHolderClick(first as GroupFragment, holder, view)
            }
            13 -> IpLookupActivity.onLookupSubmit(first as IpLookupActivity, second as String, view)
            14 -> LanSharingActivity.onClientClick(
                first as LanSharingActivity,
                second as LanClientSnapshot, view
            )
            15 -> LiveGraphsFragment.onChartRowClick(
                first as LiveGraphsFragment,
                second as LiveChartView.Row, view
            )
            16 -> LocalPingActivity.onValueClick(first as LocalPingActivity, second as String, view)
            17 -> MainActivity.onMenuActionClick(first as MainActivity, second as MenuItem, view)
            18 -> NodeSelectDialogActivity.NodeAdapter.onNodeClick(
                first as NodeSelectDialogActivity.NodeAdapter,
                second as ProxyEntity, view
            )
            19 -> {
                // first is the RouteFragment itself while second is one of its rule holders.
                val holder = second as RouteFragment.RuleAdapter.RuleHolder
                RouteFragment.RuleAdapter.RuleHolder.onRuleHolderClick(
                    first as RouteFragment,
                    holder, view
                )
            }
            20 -> RouteTraceActivity.onValueClick(first as RouteTraceActivity, second as String, view)
            21 -> RuleSetLookupActivity.onRuleSetMatchClick(
                first as RuleSetLookupActivity,
                second as RuleSetMatchModel, view
            )
            // The order is reversed here: the item comes first and the adapter second.
            22 -> ServiceDiagnosticsAdapter.ItemViewHolder.onItemClick(
                first as ServiceStatusItem,
                second as ServiceDiagnosticsAdapter, view
            )
            // Only the Ref.ObjectRef wrapper is checked by this cast; the type of the object it
            // holds is not verified here.
            23 -> ToolboxSpeedTestActivity.onRefButtonClick(
                first as Ref.ObjectRef<*>, second as EditText,
                view
            )
            // Past 24, every classId falls to the else branch, which needs a Context and a String;
            // an unknown id is therefore not ignored but either runs the WebView handler or throws
            // ClassCastException.
            24 -> TracerouteActivity.onValueClick(first as TracerouteActivity, second as String, view)
            else -> WebviewFragment.onValueClick(first as Context, second as String, view)
        }
    }
}
