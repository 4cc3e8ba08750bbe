/*
 * Picks a profile of the current group and switches to it: the running service moves to it, a
 * stopped one keeps it selected for the next start. Opened from the notification's switch action
 * and the widgets.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SwitchActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            val profiles = withContext(Dispatchers.IO) {
                SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
            }
            if (profiles.isEmpty()) {
                finish()
                return@launch
            }
            val selected = profiles.indexOfFirst { it.id == DataStore.selectedProxy }
            MaterialAlertDialogBuilder(this@SwitchActivity)
                .setTitle(R.string.notification_switch)
                .setSingleChoiceItems(profiles.map { it.displayName() }.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    switchTo(profiles[which])
                }
                .setOnDismissListener { finish() }
                .show()
        }
    }

    private fun switchTo(profile: ProxyEntity) {
        if (DataStore.liveServiceState.canStop) {
            SagerNet.switchProfileService(profile.id)
        } else {
            DataStore.selectedProxy = profile.id
        }
    }
}
