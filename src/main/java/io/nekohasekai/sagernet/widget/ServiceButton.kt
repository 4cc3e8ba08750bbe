/*
 * The connect button of the main screen. Its word, icon and description follow the service state,
 * and a progress ring around it (the layout's fabProgress, handed over by the activity) spins while
 * the service is connecting or stopping. It is disabled while a state change is under way.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.isVisible
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

class ServiceButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.extendedFloatingActionButtonStyle,
) : ExtendedFloatingActionButton(context, attrs, defStyleAttr) {

    var progress: CircularProgressIndicator? = null

    var state = BaseService.State.Idle
        private set

    fun changeState(state: BaseService.State, animate: Boolean) {
        this.state = state
        val busy = state == BaseService.State.Connecting || state == BaseService.State.Stopping
        setIconResource(if (state.canStop) R.drawable.ic_service_active else R.drawable.ic_service_idle)
        setText(
            when (state) {
                BaseService.State.Connecting -> R.string.connecting
                BaseService.State.Stopping -> R.string.stopping
                else -> if (state.canStop) R.string.disconnect else R.string.connect
            }
        )
        contentDescription = context.getString(if (state.canStop) R.string.disconnect else R.string.connect)
        isEnabled = state.canStop || state == BaseService.State.Idle || state == BaseService.State.Stopped
        progress?.let {
            if (busy) {
                it.isIndeterminate = true
                if (animate) it.show() else it.isVisible = true
            } else if (animate) {
                it.hide()
            } else {
                it.isVisible = false
            }
        }
    }
}
