/*
 * The QR scanner: zxing-lite's camera capture screen, which hands each decoded code to
 * onScanResultCallback. The first one is returned to the caller as the "scanned_text" extra.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import com.google.zxing.Result
import com.king.zxing.CaptureActivity

class ScannerActivity : CaptureActivity() {

    override fun onScanResultCallback(result: Result): Boolean {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_SCANNED_TEXT, result.text))
        finish()
        return true
    }

    companion object {
        const val EXTRA_SCANNED_TEXT = "scanned_text"
    }
}
