/*
 * Shares one editor-action listener among several input screens; classId picks the screen, and
 * target is cast to that screen's type. The handler's Boolean is returned unchanged, so it alone
 * decides whether the action counts as consumed. Any classId below 0 or above 6 goes to
 * TracerouteActivity, and a target of the wrong type throws ClassCastException.
 */
package io.nekohasekai.sagernet.ui

import android.view.KeyEvent
import android.widget.TextView

class EditorActionDispatcher(
    val classId: Int,
    val target: Any?,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (classId) {
            // event stays nullable because Android supplies a KeyEvent only when the action comes
            // from an enter key.
            0 -> IperfActivity.onEditorAction(target as IperfActivity, view, actionId, event)
            1 -> ConfigurationFragment.onEditorAction(target as ConfigurationFragment, view,
                actionId, event)
            2 -> DnsQueryActivity.onEditorAction(target as DnsQueryActivity, view, actionId, event)
            3 -> IpLookupActivity.onEditorAction(target as IpLookupActivity, view, actionId, event)
            4 -> LocalPingActivity.onEditorAction(target as LocalPingActivity, view, actionId, event)
            5 -> RouteTraceActivity.onEditorAction(target as RouteTraceActivity, view, actionId,
                event)
            6 -> RuleSetLookupActivity.onEditorAction(target as RuleSetLookupActivity, view,
                actionId, event)
            else -> TracerouteActivity.onEditorAction(target as TracerouteActivity, view, actionId,
                event)
        }
    }
}
