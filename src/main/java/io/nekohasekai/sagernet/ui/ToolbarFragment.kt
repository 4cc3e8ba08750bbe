/*
 * Base of the pages shown in the main screen's fragment holder: the page's layout and the toolbar
 * (R.id.toolbar) it carries, taken once the view exists; isToolbarInitialized tells whether it is
 * there yet.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

open class ToolbarFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    lateinit var toolbar: Toolbar

    val isToolbarInitialized: Boolean
        get() = ::toolbar.isInitialized

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar = it }
    }
}
