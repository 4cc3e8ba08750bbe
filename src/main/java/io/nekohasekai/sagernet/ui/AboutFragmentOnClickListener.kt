/*
 * Keeps the values one click needs and passes them to a static handler: either the about screen's
 * contributors refresh button or the app icon picker's icon choice. Each constructor stores its
 * arguments in the same untyped fields and fixes classId. onClick then casts the fields back, so
 * they must be read in the same way they were stored.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope

import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.databinding.LayoutAboutBinding

import java.io.Serializable

import kotlin.jvm.internal.Ref

// Click listener shared by the about screen and the app icon dialog; each constructor fixes classId.
internal class AboutFragmentOnClickListener : View.OnClickListener {
    /**
     * Holds the BooleanRef in the refresh form and the selected AppIcon in the icon form.
     */
    private val proxied: Serializable
    /**
     * Holds the LayoutAboutBinding for classId 0 and the AppIcon being pressed for classId 1.
     */
    private val pressing: Any?
    private val fragment: Any?
    private val context: Context
    /**
     * Holds the ObjectRef builder for classId 0 and the AlertDialog for classId 1.
     */
    private val classIdAlt: Any?
    private val classId: Int

    constructor(ref: Ref.BooleanRef, binding: LayoutAboutBinding, scope: LifecycleCoroutineScope, context: Context, builder: Ref.ObjectRef<*>) {
        proxied = ref
        classId = 0
        pressing = binding
        fragment = scope
        this.context = context
        this.classIdAlt = builder
    }

    constructor(selected: AppIcon, pressing: AppIcon, context: Context, switch: ((AppIcon) -> Unit)?, dialog: AlertDialog) {
        this.proxied = selected
        classId = 1
        this.pressing = pressing
        this.context = context
        // The switch function is stored in fragment and cast back to a function type before it
        // reaches the icon handler.
        this.fragment = switch
        classIdAlt = dialog
    }

    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                val builder = classIdAlt as Ref.ObjectRef<*>
                AboutFragment.onUpdateCheckClick(proxied as Ref.BooleanRef, pressing as LayoutAboutBinding, fragment as LifecycleCoroutineScope, context, builder, v)
            }
            else -> AppIconDialog.onIconSelected(proxied as AppIcon, pressing as AppIcon, context, fragment as ((AppIcon) -> Unit)?, classIdAlt as AlertDialog, v)
        }
    }
}
