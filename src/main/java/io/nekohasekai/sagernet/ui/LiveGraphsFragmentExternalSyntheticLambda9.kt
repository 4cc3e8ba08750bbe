/*
 * Dispatches a dialog button press to one of seven confirm handlers across several screens, chosen
 * by classId. The three captures are stored untyped and cast only when the button is pressed. Each
 * classId therefore fixes which slot must hold which type, and a mismatch throws
 * ClassCastException at press time rather than at construction. The dialog and the pressed button
 * index are passed on unchanged.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.nekohasekai.sagernet.aidl.ISagerNetService
import kotlin.jvm.internal.Ref

// Shared dialog listener; classId selects which handler receives the click.
class LiveGraphsFragmentExternalSyntheticLambda9(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : DialogInterface.OnClickListener {

    /**
     * Builds the classId 1 listener by storing secondText as first, context as second and
     * firstText as third. The update handler reads them back as third, first, second, so it
     * receives firstText, secondText and then context.
     */
    constructor(context: Context, firstText: String, secondText: String) :
        this(secondText, context, firstText, 1)

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Cases 1, 2, 3 and 5 read their slots out of declaration order, so the casts, not the
        // slot names, show which slot holds which type. Any classId above 5 reaches the LAN
        // sharing handler.
        when (classId) {
            0 -> LiveGraphsFragment.confirmStats(first as LiveGraphsFragment, second as Context, third as String, dialogInterface, i)
            1 -> AboutFragmentAboutContentCheckUpdate4.onClick(third as String, first as String, second as Context, dialogInterface, i)
            // Casts to List<*> and ArrayList<*> check only the container class, not the element
            // types.
            2 -> ConfigurationFragmentBatchDelete2.onClick(first as List<*>, second as ConfigurationFragment, third as Ref.BooleanRef, dialogInterface, i)
            3 -> ConfigurationFragment.confirmAdapter(
                first as ConfigurationFragment.GroupFragment,
                second as ConfigurationFragment.GroupFragment.ConfigurationAdapter,
                third as ConfigurationFragment,
                dialogInterface,
                i
            )
            4 -> ConnectionsFragment.confirmList(first as ConnectionsFragment, second as ArrayList<*>, third as ISagerNetService, dialogInterface, i)
            5 -> ConnectionsFragment.confirmSheet(first as BottomSheetDialog, second as ConnectionsFragment, third as ArrayList<*>, dialogInterface, i)
            else -> LanSharingActivity.confirmText(first as EditText, second as EditText, third as LanSharingActivity, dialogInterface, i)
        }
    }
}
