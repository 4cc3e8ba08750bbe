/*
 * Turns one generic callback object into any of nineteen typed handlers across the about, app
 * manager, group, settings, tool and main screens. The creator fixes classId and the captured
 * payload. Each invoke casts the payload and its single argument to the types the chosen handler
 * expects, then returns that handler's result unchanged. So the payload and argument types must
 * match the classId they were created with.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Canvas
import android.util.SparseBooleanArray
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.preference.MultiSelectListPreference

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.widget.DailyBarChartView

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

// One-argument callback shared by many screens; classId selects the target and payload is its captured value.
internal class AboutFragmentDispatchFunction(private val classId: Int, private val payload: Any?) : Function1<Any?, Any?> {
    /**
     * A null or wrongly typed p or payload makes its cast throw, and then the handler is never
     * reached.
     */
    override fun invoke(p: Any?): Any? {
        when (classId) {
            0 -> return AboutFragment.onRootClick(payload as AboutFragment, p as View)
            // The SparseBooleanArray payload is passed straight through along with the ProxiedApp
            // that was toggled.
            1 -> return AppManagerActivity.AppsAdapter.onProxiedAppToggled(payload as SparseBooleanArray, p as AppManagerActivity.ProxiedApp)
            2 -> {
                // p must be a boxed Long here: an Int id such as 5 fails the cast, while 5L
                // passes.
                val id = p as Long
                return NodeTopologyPopup.show9Result1.onNodeSelected(payload as LinkedHashMap<*,*>, id)
            }
            3 -> {
                val version = payload as String
                return AboutFragment.AboutContent.onAboutItemBound(p as View, version)
            }
            4 -> {
                val `val` = p as Int
                return AppearanceSettingsFragment.onMultiSelectChanged(payload as MultiSelectListPreference, `val`)
            }
            5 -> {
                val groupId = p as Int
                return ConfigurationFragment.GroupFragment.ConfigurationAdapter.onGroupItemClick(payload as ConfigurationFragment.GroupFragment, groupId)
            }
            6 -> return DualFloatingCapsulesDrawable.onDrawCanvas(payload as DualFloatingCapsulesDrawable, p as Canvas)
            7 -> return GroupFragment.GroupAdapter.onGroupCompared(payload as ProxyGroup, p as ProxyGroup)
            // Back-press targets 8, 12 and 14 receive the OnBackPressedCallback itself as p, and
            // their payload is the owning screen.
            8 -> return GroupSettingsActivity.onBackPressed(payload as GroupSettingsActivity, p as OnBackPressedCallback)
            9 -> {
                val menuItemId = p as Int
                return IperfActivity.onIperfItem(payload as IperfActivity, menuItemId)
            }
            10 -> return LiveGraphsFragment.onBarItemSelected(payload as LiveGraphsFragment, p as DailyBarChartView.BarItem)
            11 -> {
                val menuItemId = p as Int
                return LocalPingActivity.onLocalPingItem(payload as LocalPingActivity, menuItemId)
            }
            12 -> return MainActivity.onBackPressedMain(payload as MainActivity, p as OnBackPressedCallback)
            13 -> return NodeSelectDialogActivity.onNodeSelected(payload as NodeSelectDialogActivity, p as ProxyEntity)
            14 -> return ProfileSelectActivity.onBackPressed(payload as ProfileSelectActivity, p as OnBackPressedCallback)
            15 -> return RouteFragment.onRouteText(payload as RouteFragment, p as String)
            // Targets 16 and 17 both go to ToolboxSpeedTestActivity with an Int argument. Target
            // 16 passes an ObjectRef holder as payload, and 17 passes an IntRef counter.
            16 -> {
                val `val` = p as Int
                return ToolboxSpeedTestActivity.onSpeedTestRate(payload as Ref.ObjectRef<*>, `val`)
            }
            17 -> {
                val done = p as Int
                return ToolboxSpeedTestActivity.onSpeedTestCount(payload as Ref.IntRef, done)
            }
            else -> {
                // Every classId outside 0 to 17 lands here, so the traceroute handler is the
                // fallback for any unknown id.
                val index = p as Int
                return TracerouteActivity.onTracerouteItem(payload as TracerouteActivity, index)
            }
        }
    }
}
