/*
 * Asks the system for the VPN consent, then starts the service; without the consent it only says
 * so. Started by the tile, the shortcuts and the widgets, which have no screen of their own.
 */
package io.nekohasekai.sagernet.ui

import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet

class VpnRequestActivity : AppCompatActivity() {

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            SagerNet.startService()
        } else {
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val intent = VpnService.prepare(this)
        if (intent == null) {
            SagerNet.startService()
            finish()
        } else {
            consent.launch(intent)
        }
    }
}
