/*
 * Shows toolbar overflow submenus and anchored PopupMenus in SmoothMenuPopup windows when
 * SmoothMotion is enabled, and falls back to the stock menu otherwise. Each smooth showing first
 * dismisses the tracked popup. It then stores its own handle in activeHandle, so at most one
 * smooth popup is open at a time. The toolbar hooks route picks to a listener kept per Toolbar as
 * a view tag. hookToolbar defers the work with post so that the ActionMenuView children
 * exist when they are scanned.
 */
package moe.landaro.nb4a.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.ownbox.app.R
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.motion.SmoothMenuPopup
import io.nekohasekai.sagernet.ui.motion.SmoothMotion

/**
 * Smooth anchored overflow menus.
 *
 * When smooth motion is enabled, a menu is hosted in a [SmoothMenuPopup] window anchored to its
 * view; otherwise the stock popup is shown. Only one smooth popup is tracked as active at a time.
 */
object MenuScrimHelper {

    /** Token identifying the Toolbar overflow. */
    const val TOOLBAR_TOKEN = "toolbar_menu"

    /**
     * The one smooth popup currently open. It is cleared by dismissActive or by that popup's own
     * onDismiss.
     */
    private var activeHandle: SmoothMenuPopup.Handle? = null

    fun dismissActive() {
        activeHandle?.dismiss()
        activeHandle = null
    }

    /**
     * Add press feedback to every non-search child of the ActionMenuView, and route clicks on
     * #action_misc/#action_add into a [SmoothMenuPopup] showing their submenu. Picks go to the
     * listener registered for the toolbar. Idempotent per item view.
     */
    fun hookActionMenuView(
            toolbar: Toolbar,
            view: ActionMenuView,
            activity: MainActivity,
            listener: Toolbar.OnMenuItemClickListener? = null
    ) {
        // A null listener leaves any listener already registered for this toolbar in place.
        listener?.let { toolbar.setTag(R.id.motion_tag_toolbar_hooked, it) }
        for (j in 0 until view.childCount) {
            val itemView = view.getChildAt(j)
            if (itemView is SearchView) continue
            // Every non-search toolbar icon gets SmoothMotion's press feedback,
            // independent of the sliding-popup branch below.
            SmoothMotion.attachSmoothPress(itemView, 0.9f)
            val id = itemView.id
            if (id != R.id.action_misc && id != R.id.action_add) continue
            // The view tag makes repeated hooking of the same item view install the click handler
            // only once.
            if (itemView.getTag(R.id.motion_tag_toolbar_hooked) == true) continue
            itemView.setTag(R.id.motion_tag_toolbar_hooked, true)
            itemView.setOnClickListener {
                if (!SmoothMotion.isEnabled()) {
                    (it as? View.OnClickListener)?.onClick(it)
                    return@setOnClickListener
                }
                // The submenu comes from the toolbar menu item with the same id as the clicked
                // view, and is looked up at click time rather than at hook time.
                val menu = toolbar.menu.findItem(id)?.subMenu
                if (menu == null) {
                    (it as? View.OnClickListener)?.onClick(it)
                    return@setOnClickListener
                }
                // Closing the previous popup before opening another keeps activeHandle pointing at
                // a single popup.
                dismissActive()
                // The onDismiss lambda is built before the handle exists. The one-slot array lets
                // it compare against the handle assigned later, so dismissing an older popup never
                // clears a newer popup's activeHandle.
                val ref = arrayOfNulls<SmoothMenuPopup.Handle?>(1)
                val handle =
                        SmoothMenuPopup.showFromMenu(
                                context = activity,
                                anchor = it,
                                menu = menu,
                                gravity = Gravity.END,
                                onItemClick = { mi ->
                                    (toolbar.getTag(R.id.motion_tag_toolbar_hooked)
                                            as? Toolbar.OnMenuItemClickListener)
                                            ?.onMenuItemClick(mi) ?: false
                                },
                                openFromStart = false,
                                onDismiss = { if (activeHandle == ref[0]) activeHandle = null }
                        )
                // A null handle means no smooth popup was shown, so nothing is tracked.
                if (handle != null) {
                    ref[0] = handle
                    activeHandle = handle
                } else {
                    (it as? View.OnClickListener)?.onClick(it)
                }
            }
        }
    }

    /** Apply to the main Toolbar (posted so the ActionMenuView exists). */
    fun hookToolbar(
            toolbar: Toolbar,
            activity: MainActivity,
            listener: Toolbar.OnMenuItemClickListener? = null
    ) {
        listener?.let { toolbar.setTag(R.id.motion_tag_toolbar_hooked, it) }
        // Posting runs the scan after the toolbar has laid out its menu views. Otherwise the
        // ActionMenuView might have no children yet.
        toolbar.post {
            for (i in 0 until toolbar.childCount) {
                val child = toolbar.getChildAt(i)
                if (child is ActionMenuView) {
                    hookActionMenuView(toolbar, child, activity, listener)
                }
            }
        }
    }

    /**
     * Showing path for a [PopupMenu] anchored to a view.
     *
     * @param activity host activity; when it is a [MainActivity] its menu scrim is hidden.
     * @param onItemClick when non-null (with smooth motion enabled and an attached anchor), the
     *   menu is shown in a [SmoothMenuPopup] and item picks go to this listener.
     * @param onDismiss invoked when the shown menu is dismissed.
     */
    fun showPopupMenuWithScrim(
            menu: PopupMenu,
            activity: Activity?,
            anchor: View? = null,
            gravity: Int = Gravity.END,
            onItemClick: PopupMenu.OnMenuItemClickListener? = null,
            onDismiss: (() -> Unit)? = null
    ) {
        (activity as? MainActivity)?.hideMenuScrim()
        // Any tracked smooth popup is dismissed even when the stock PopupMenu path is taken below.
        dismissActive()

        // All three conditions must hold for the smooth path. For example, a null onItemClick
        // always leads to menu.show().
        if (SmoothMotion.isEnabled() && anchor != null && onItemClick != null) {
            val ctx = activity ?: anchor.context
            // A detached anchor has no window to position against, so the code falls through to
            // the stock menu.
            if (anchor.isAttachedToWindow) {
                val ref = arrayOfNulls<SmoothMenuPopup.Handle?>(1)
                val handle =
                        SmoothMenuPopup.showFromMenu(
                                context = ctx,
                                anchor = anchor,
                                menu = menu.menu,
                                gravity = gravity,
                                onItemClick = { mi -> onItemClick.onMenuItemClick(mi) },
                                openFromStart = true,
                                onDismiss = {
                                    if (activeHandle == ref[0]) activeHandle = null
                                    onDismiss?.invoke()
                                }
                        )
                if (handle != null) {
                    ref[0] = handle
                    activeHandle = handle
                    // Returning here keeps the stock PopupMenu from also showing the same menu.
                    return
                }
            }
        }

        // On the stock path, onDismiss is delivered through the PopupMenu's dismiss listener,
        // which replaces any dismiss listener set earlier.
        if (onDismiss != null) {
            menu.setOnDismissListener { onDismiss.invoke() }
        }
        menu.show()
    }
}
