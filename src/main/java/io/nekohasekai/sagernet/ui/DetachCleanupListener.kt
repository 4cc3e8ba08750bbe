/*
 * Undoes the popup's setup when its view detaches: it cancels the running query and the coroutine
 * scope, removes the back callback, restores each view's saved accessibility mode, and returns
 * focus to the earlier view if it is still attached.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.activity.OnBackPressedCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

internal class DetachCleanupListener(
    private val scope: CoroutineScope,
    private val back: OnBackPressedCallback,
    private val backgroundViews: Map<View, Int>,
    private val previousFocus: View?,
    private val cancelNative: Ref.ObjectRef<(() -> Unit)?>,
    private val queryJob: Ref.ObjectRef<Job?>,
) : View.OnAttachStateChangeListener {
    /**
     * Attaching needs no work; all cleanup happens on detach.
     */
    override fun onViewAttachedToWindow(view: View) = Unit

    override fun onViewDetachedFromWindow(view: View) {
        NodeTopologyPopup.cancelQuery(cancelNative, queryJob)
        scope.cancel()
        back.remove()
        backgroundViews.forEach { (child, mode) -> child.importantForAccessibility = mode }
        previousFocus?.takeIf { it.isAttachedToWindow }?.requestFocus()
    }
}
