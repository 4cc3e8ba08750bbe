/* What the screen tests share: run the main looper until a condition holds, read the texts under a view, tap a view or find it by its word, open a drawer page, start and close the main screen. */
package io.nekohasekai.sagernet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper (work on other threads may post to it) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Every text under [view], in layout order ([shownOnly]: of the views not hidden). */
fun texts(view: View, shownOnly: Boolean = false): List<String> = when {
    shownOnly && view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), shownOnly) }
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Taps [this] as a user would: it must show with a size, and the touch goes to it or, when it
 * takes no clicks (a word, a picture), to the nearest row or card holding it that does.
 */
fun View.tap() {
    check(isShown && width > 0 && height > 0) { "$this shows nothing to tap" }
    check(generateSequence(this) { it.parent as? View }.first { it.isClickable }.performClick())
    ShadowLooper.idleMainLooper()
}

/** Taps the word [text] shown under [this] (see [tap]). */
fun View.tap(text: String) {
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    checkNotNull(find(this)) { "no \"$text\" under $this" }.tap()
}

/** The one view under [this] whose word (content description) holds [word], as a screen reader finds it. */
fun View.withWord(word: String): View =
    ArrayList<View>().also { findViewsWithText(it, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

/** Opens the drawer item titled [title], as a user would, and gives the page's view. */
fun MainActivity.openPage(title: Int): View {
    val items = drawerMenuItems
    (0 until items.childCount).map { items.getChildAt(it) as TextView }
        .first { it.text == getString(title) }.performClick()
    ShadowLooper.idleMainLooper()
    return supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
}

/** Tests on the main screen as the program starts it, with no service to bind; closed after each test. */
abstract class MainScreenTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun closeMainScreen() = controller.close()
}
