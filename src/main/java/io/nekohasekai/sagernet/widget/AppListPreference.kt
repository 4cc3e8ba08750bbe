/*
 * Shows, as this preference's summary, the apps chosen for routing: it reads a newline-separated
 * package list from DataStore and turns each package into its label.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.PackageCache

class AppListPreference : Preference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr, 0
    )

    constructor(context: Context) : super(context, null)

    override fun getSummary(): CharSequence {
        val apps = DataStore.routePackages.split("\n").filter { it.isNotBlank() }
            .map { PackageCache.loadLabel(it) }
        // Blank lines are dropped first, so an empty list shows the not-set text. Up to five
        // labels appear one per line, so three packages give three lines. Six or more collapse
        // into the apps message with the count.
        return if (apps.isEmpty()) context.getString(R.string.not_set) else if (apps.size <= 5) apps.joinToString(
            "\n"
        ) else context.getString(R.string.apps_message, apps.size)
    }

    /**
     * The summary is recomputed on every getSummary call, so calling this after the package list
     * changes makes the row redraw with the new labels.
     */
    fun postUpdate() {
        notifyChanged()
    }

}
