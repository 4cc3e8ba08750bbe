/*
 * Base of the app's activities: the app theme before the views are made, the UI scale on the base
 * context, and snackbars on the coordinator a screen names. The language needs nothing here: it is
 * set as AppCompat's application locales, which AppCompatActivity applies itself. A theme or night
 * change asks for one recreate however many settings changed at once.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.utils.UiScaleManager

open class ThemedActivity : AppCompatActivity() {

    private var recreatePending = false

    /** The view snackbars are shown on; screens with a CoordinatorLayout give theirs. */
    open val snackbarContainer: View
        get() = requireViewById(android.R.id.content)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(UiScaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.apply(this)
        super.onCreate(savedInstanceState)
    }

    fun requestRecreateOnce() {
        if (recreatePending || isFinishing || isDestroyed) return
        recreatePending = true
        window.decorView.post { if (!isFinishing && !isDestroyed) recreate() }
    }

    open fun snackbar(text: CharSequence): Snackbar =
        Snackbar.make(snackbarContainer, text, Snackbar.LENGTH_LONG)
}
