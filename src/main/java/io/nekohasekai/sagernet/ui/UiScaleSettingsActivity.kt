/*
 * The UI scale screen the appearance page opens: a slider for the global scale (75–125 %, which
 * UiScaleManager.applyPreset also gives the font and resets the areas to 100 %) and the summary of
 * what is stored. The screen recreates itself so the new scale shows at once.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.slider.Slider
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.utils.UiScaleManager

class UiScaleSettingsActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.appearance_ui_scale)
        val summary = TextView(this).apply { text = UiScaleManager.formatSummary() }
        val slider = Slider(this).apply {
            valueFrom = 75f
            valueTo = 125f
            stepSize = 5f
            // A stored value between steps, such as 87, shows on the nearest step.
            value = ((UiScaleManager.globalScalePct() + 2) / 5 * 5).toFloat()
            addOnChangeListener { _, value, fromUser ->
                if (!fromUser) return@addOnChangeListener
                UiScaleManager.applyPreset(value.toInt())
                summary.text = UiScaleManager.formatSummary()
                requestRecreateOnce()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16))
            addView(summary)
            addView(slider)
        })
    }
}
