/*
 * A dialog button listener that forwards the dialog and the pressed index to one of eleven
 * handlers, picked by the ordinal. Its single captured value is held untyped and cast to the
 * chosen handler's first parameter type when the button is pressed. A capture of the wrong type
 * therefore throws a ClassCastException only at that moment. The handlers cover the main activity,
 * backup import, route and group settings, a speed-test sheet, graph and icon fragments, and a
 * webview fragment.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

import io.nekohasekai.sagernet.database.ThroneDesktopBackupImporter

class `MainActivity$$ExternalSyntheticLambda23`(
    private val ordinal: Int,
    private val `f$0`: Any?
) : DialogInterface.OnClickListener {
    /**
     * The int argument is the value Android passes for the pressed button or chosen list item, and
     * it is handed on unchanged.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        // Ordinals 0 to 9 are explicit. Any other value reaches the WebviewFragment handler.
        when (ordinal) {
            0 -> MainActivity.`$r8$lambda$Fukbf7AUTqTCcUI_24v8yLULSYY`(`f$0` as MainActivity?, dialogInterface, i)
            1 -> `BackupFragment$startImportThroneDesktop$3`.`$r8$lambda$g1NSM_Ksf1gK9nuXyUnyJvBsgFE`(`f$0` as ThroneDesktopBackupImporter.ParsedBackup?, dialogInterface, i)
            2 -> `RouteSettingsActivity$saveAndExit$6`.`$r8$lambda$DRUFbRoS94W_kwrU9UpSzWSYAY8`(`f$0` as RouteSettingsActivity?, dialogInterface, i)
            3 -> ToolboxSpeedTestActivity.`$r8$lambda$7_LOlQwT8zwmLNKhIl_VX6_aAWU`(`f$0` as ToolboxSpeedTestActivity.SpeedSheet?, dialogInterface, i)
            4 -> ConfigurationFragment.GroupFragment.ConfigurationHolder.`$r8$lambda$TIsO0x2URNR4YyaZfpS7JW7A_i0`(`f$0` as ConfigurationFragment.GroupFragment.ConfigurationHolder?, dialogInterface, i)
            // Here the captured value is an instance of the class named in the cast, not a screen
            // or data object. The handler receives it as its first argument.
            5 -> ConfigurationFragment.GroupFragment.ConfigurationHolder.`$r8$lambda$LZK9grQLAD_t0TMVxl6I9zl4E4M`(`f$0` as `ConfigurationFragment$GroupFragment$ConfigurationHolder$$ExternalSyntheticLambda2`?, dialogInterface, i)
            6 -> CustomIconFragment.`$r8$lambda$3YIFZtOke8VsBseubhmcpfh3Mqo`(`f$0` as CustomIconFragment?, dialogInterface, i)
            7 -> GroupSettingsActivity.DeleteConfirmationDialogFragment.`$r8$lambda$JL0TG5Tac7etpyr_pYQEwlauuXU`(`f$0` as GroupSettingsActivity.DeleteConfirmationDialogFragment?, dialogInterface, i)
            8 -> LiveGraphsFragment.`$r8$lambda$SEGezCB1E7_76H2m48cwTBYx9FU`(`f$0` as LiveGraphsFragment?, dialogInterface, i)
            9 -> RouteSettingsActivity.DeleteConfirmationDialogFragment.`$r8$lambda$OGOZOvHM0eqtBX_2GFaIA4QGD4c`(`f$0` as RouteSettingsActivity.DeleteConfirmationDialogFragment?, dialogInterface, i)
            else -> WebviewFragment.`$r8$lambda$UjD9pdChSYyiFx2dSgoF3Rq9cAg`(`f$0` as WebviewFragment?, dialogInterface, i)
        }
    }
}
