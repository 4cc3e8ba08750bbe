/*
 * The age encryption tool. The keys tab generates an x25519 or mlkem768-x25519 key pair (or derives
 * the public key of a pasted secret) and hands it to the encrypt or decrypt tab. Encrypt and
 * decrypt take a key or a passphrase and either the typed text (Libcore.ageCrypt, through
 * AgeToolTextCryptTask) or a picked file (Libcore.ageCryptFile into a temp file, which
 * AgeToolFileCryptFinish offers to the save picker and AgeToolSaveFileTask copies out). Every view
 * click goes through AgeToolClickListener7 (onClick0..17) or, for the segmented tabs,
 * AgeToolClickListener3 (onListClick0..3); picker results come back through AgeToolResultCallback.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutToolboxAgeBinding
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import libcore.Libcore
import org.json.JSONObject
import java.io.File

/**
 * Keeps the tool's state in fields that the numbered click and result handlers read and change.
 * operation and usePassphrase decide which panel and which input execute reads, usePQKey decides
 * the generated key type, and a non-null selectedInputFile switches execute from text mode to file
 * mode. onCreate gives every view a listener that carries its index, then calls selectOperation,
 * selectAuth and clearFile so the panels start in a known state. Key and crypt work runs on the
 * default dispatcher, and the generate or execute button is disabled when that work starts. The
 * picked input copy is deleted when it is replaced or cleared, and both it and pendingOutputFile
 * are deleted in onDestroy.
 */
class AgeToolActivity : ThemedActivity() {

    lateinit var binding: LayoutToolboxAgeBinding

    /** The key type the keys tab generates; set by the key type tabs and by a derived key. */
    var usePQKey = false

    /** The crypted temp file waiting for the save picker. */
    var pendingOutputFile: File? = null

    /** 0 keys, 1 encrypt, 2 decrypt. */
    private var operation = OP_KEYS
    /**
     * Chooses which field execute reads: agePassInput, taken untrimmed, when true, or ageKeyInput,
     * trimmed, when false.
     */
    private var usePassphrase = false

    /**
     * False on both the keys tab and the decrypt tab, so execute sends "decrypt" unless the
     * encrypt tab is selected.
     */
    val encryptMode: Boolean
        get() = operation == OP_ENCRYPT

    /** The picked input file, copied into the cache; null for text. */
    private var selectedInputFile: File? = null
    /**
     * Readable from outside the activity but written only here, by onFileResult0 and clearFile.
     */
    var selectedInputName = ""
        private set

    /**
     * Read by the result copy button and the copy menu action; the copy menu item is shown only
     * when this is non-empty at the time the menu is built.
     */
    var outputText = ""
    /**
     * Kept after the menu is built so that its visibility can be changed later.
     */
    var copyMenuItem: MenuItem? = null

    /**
     * Index 0 routes to onFileResult0 (the picked input) and index 1 routes to onFileResult1 (the
     * save target).
     */
    private val openFileResult = AgeToolResultCallback(this, 0)
    private val saveFileResult = AgeToolResultCallback(this, 1)

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * which the activity result API requires.
     */
    private val openFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { openFileResult.onActivityResult(it) }

    /**
     * CreateDocument with a generic binary MIME type, because the output of file mode is written
     * unarmored (armor is false in execute).
     */
    val saveFileLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { saveFileResult.onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxAgeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_age)
            setDisplayHomeAsUpEnabled(true)
        }

        // Each list is a segmented group. Its position in the outer list below becomes the classId
        // of the listener, so opTabs call onListClick0 and applyButtons call onListClick3.
        val opTabs = listOf(binding.tabAgeKeys, binding.tabAgeEncrypt, binding.tabAgeDecrypt)
        val authTabs = listOf(binding.tabAuthKey, binding.tabAuthPass)
        val keyTypeTabs = listOf(binding.tabKeyX25519, binding.tabKeyPQ)
        val applyButtons = listOf(binding.ageApplyEncryptBtn, binding.ageApplyDecryptBtn)
        // Every view in a group gets a listener that holds the whole group, so the handler can
        // find the clicked view's position with indexOf.
        listOf(opTabs, authTabs, keyTypeTabs, applyButtons).forEachIndexed { classId, views ->
            views.forEach { it.setOnClickListener(AgeToolClickListener3(this, views, classId)) }
        }
        // The index of each view here becomes its onClick number, 0 through 17. For example,
        // keyPublicText is 16, so tapping the public key copies it, and ageSelectedFileText is 17,
        // so tapping the file name opens the picker again.
        listOf(
            binding.ageGenKeyPairBtn, binding.ageDerivePublicBtn, binding.keySecretCopyBtn, binding.keyPublicCopyBtn,
            binding.keySecretPasteBtn, binding.keySecretEyeBtn, binding.ageKeyPasteBtn, binding.ageKeyClearBtn,
            binding.ageKeyEyeBtn, binding.ageTextPasteBtn, binding.ageTextClearBtn, binding.agePickFileBtn,
            binding.ageClearFileBtn, binding.ageExecuteBtn, binding.ageResultCopyBtn, binding.ageResultBadge,
            binding.keyPublicText, binding.ageSelectedFileText,
        ).forEachIndexed { classId, view -> view.setOnClickListener(AgeToolClickListener7(this, classId)) }
        toolbar.setNavigationOnClickListener { finish() }

        // Gives the panels, tab styles and file views a consistent starting state. clearFile has
        // no file to delete here and only shows the text input.
        selectOperation(OP_KEYS)
        selectAuth(false)
        // Highlights the x25519 tab, which matches the initial usePQKey = false.
        ToolboxUiHelper.styleSegmentedGroup(keyTypeTabs, 0, this)
        clearFile()
        binding.ageResultCard.visibility = View.GONE
    }

    /**
     * Switching tabs always hides the previous result card. On the keys tab the execute button is
     * hidden, so its decrypt label and the identity header set here are not visible.
     */
    private fun selectOperation(op: Int) {
        operation = op
        ToolboxUiHelper.styleSegmentedGroup(
            listOf(binding.tabAgeKeys, binding.tabAgeEncrypt, binding.tabAgeDecrypt), op, this,
        )
        binding.ageKeysPanel.visibility = if (op == OP_KEYS) View.VISIBLE else View.GONE
        binding.ageCryptPanel.visibility = if (op == OP_KEYS) View.GONE else View.VISIBLE
        binding.ageExecuteBtn.visibility = if (op == OP_KEYS) View.GONE else View.VISIBLE
        binding.ageExecuteBtn.setText(if (op == OP_ENCRYPT) R.string.toolbox_age_encrypt else R.string.toolbox_age_decrypt)
        // The key field is labelled as a recipient for encrypt and as an identity for decrypt.
        binding.ageKeyHeaderLabel.setText(if (op == OP_ENCRYPT) R.string.toolbox_age_recipient else R.string.toolbox_age_identity)
        binding.ageResultCard.visibility = View.GONE
    }

    private fun selectAuth(passphrase: Boolean) {
        usePassphrase = passphrase
        ToolboxUiHelper.styleSegmentedGroup(listOf(binding.tabAuthKey, binding.tabAuthPass), if (passphrase) 1 else 0, this)
        binding.ageKeyPanel.visibility = if (passphrase) View.GONE else View.VISIBLE
        binding.agePassPanel.visibility = if (passphrase) View.VISIBLE else View.GONE
    }

    fun showBadge(text: String, success: Boolean) {
        binding.ageResultBadge.text = text
        binding.ageResultBadge.setTextColor(
            if (success) getColorAttr(this, R.attr.colorPrimary) else Color.parseColor("#D93025")
        )
    }

    private fun copyText(label: String, text: CharSequence?) {
        // A null or empty value copies nothing and shows no toast.
        if (text.isNullOrEmpty()) return
        val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mgr.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    private fun pasteInto(input: EditText) {
        val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty or missing clipboard returns without touching the field. Otherwise the first
        // item is converted to text and trimmed before it is set.
        val text = mgr.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this) ?: return
        input.setText(text.toString().trim())
    }

    private fun toggleHidden(input: EditText) {
        // Checks only the variation bits. A field in password variation becomes a visible password
        // field, and a field in any other variation, such as a visible password, becomes a
        // password field.
        val hidden = input.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.inputType = InputType.TYPE_CLASS_TEXT or
            if (hidden) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Changing the input type can move the cursor, so it is placed at the end of the text
        // again.
        input.setSelection(input.text.length)
    }

    /**
     * Deletes the cached copy of the picked file and returns the panel to text input. After this,
     * execute works on the typed text.
     */
    private fun clearFile() {
        selectedInputFile?.delete()
        selectedInputFile = null
        selectedInputName = ""
        binding.ageFileInputPanel.visibility = View.GONE
        binding.ageTextInput.visibility = View.VISIBLE
    }

    private fun execute() {
        // The variable holds either a key or a passphrase. Only a key is trimmed, so spaces at the
        // ends of a passphrase stay part of the passphrase.
        val passphrase = if (usePassphrase) {
            binding.agePassInput.text?.toString().orEmpty()
        } else {
            binding.ageKeyInput.text?.toString()?.trim().orEmpty()
        }
        if (passphrase.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_age_need_key, Toast.LENGTH_SHORT).show()
            return
        }
        val mode = if (encryptMode) "encrypt" else "decrypt"
        // The button stays disabled while the work runs; if the save picker is cancelled,
        // onFileResult1 re-enables it.
        binding.ageExecuteBtn.isEnabled = false
        val input = selectedInputFile
        // Text mode: the typed text goes out as "data" in the JSON request, and the text task
        // handles the result.
        if (input == null) {
            val params = JSONObject().apply {
                put("mode", mode)
                put("data", binding.ageTextInput.text?.toString().orEmpty())
                put("passphrase", passphrase)
            }.toString()
            runOnDefaultDispatcher { AgeToolTextCryptTask(params, this@AgeToolActivity).run() }
            return
        }
        // File mode: Libcore reads the cached input copy and writes to a new temp file in
        // cacheDir, whose paths go out as inputPath and outputPath.
        val outTmp = File.createTempFile("age", ".out", cacheDir)
        val params = JSONObject().apply {
            put("mode", mode)
            put("inputPath", input.absolutePath)
            put("outputPath", outTmp.absolutePath)
            put("passphrase", passphrase)
            put("armor", false)
        }.toString()
        runOnDefaultDispatcher {
            val result = ToolboxModels.parseAgeFileCryptResult(Libcore.ageCryptFile(params))
            // A null parse result is reported with the network error string. A non-blank error is
            // shown as it is. null means success, and the finish step then offers outTmp for
            // saving.
            val error = when {
                result == null -> getString(R.string.toolbox_error_network)
                result.error.isNotBlank() -> result.error
                else -> null
            }
            runOnMainDispatcher { AgeToolFileCryptFinish(this@AgeToolActivity, outTmp, error).run() }
        }
    }

    /** Hands the key pair of the keys tab to encrypt (its public key) or decrypt (its secret). */
    private fun applyKeys(decrypt: Boolean) {
        // Decrypt takes the secret from keySecretInput; encrypt takes the public key shown in
        // keyPublicText.
        val key = if (decrypt) binding.keySecretInput.text?.toString() else binding.keyPublicText.text?.toString()
        if (key.isNullOrBlank()) {
            Toast.makeText(this, R.string.toolbox_age_need_key, Toast.LENGTH_SHORT).show()
            return
        }
        // Switches to the matching tab and to key authentication before filling in the key, so the
        // key panel is visible when the key arrives.
        selectOperation(if (decrypt) OP_DECRYPT else OP_ENCRYPT)
        selectAuth(false)
        binding.ageKeyInput.setText(key.trim())
    }

    // ---- AgeToolClickListener3: the segmented tabs ----

    fun onListClick0(list: List<Any>, v: View) = selectOperation(list.indexOf(v).coerceAtLeast(0))

    /**
     * Position 1 (tabAuthPass) turns on passphrase mode; any other position turns it off.
     */
    fun onListClick1(list: List<Any>, v: View) = selectAuth(list.indexOf(v) == 1)

    /**
     * Position 1 selects the mlkem768-x25519 key type and position 0 selects x25519. Only the tab
     * style and the flag change here; the keys already shown stay as they are.
     */
    fun onListClick2(list: List<Any>, v: View) {
        usePQKey = list.indexOf(v) == 1
        @Suppress("UNCHECKED_CAST")
        ToolboxUiHelper.styleSegmentedGroup(list as List<android.widget.TextView>, if (usePQKey) 1 else 0, this)
    }

    /**
     * applyButtons lists encrypt first, so position 0 hands over the public key and position 1
     * hands over the secret.
     */
    fun onListClick3(list: List<Any>, v: View) = applyKeys(list.indexOf(v) == 1)

    // ---- AgeToolClickListener7: buttons, in the order onCreate gives them ----

    fun onClick0(v: View) {
        // The button is disabled before generation starts, which blocks a second click while the
        // key pair is being made.
        binding.ageGenKeyPairBtn.isEnabled = false
        val algo = if (usePQKey) KEY_PQ else KEY_X25519
        runOnDefaultDispatcher { ageGenKeyTask(this@AgeToolActivity, algo) }
    }

    fun onClick1(v: View) {
        val secret = binding.keySecretInput.text?.toString()?.trim().orEmpty()
        // An empty secret is ignored without any message.
        if (secret.isEmpty()) return
        runOnDefaultDispatcher { ageDerivePublicKeyTask(this@AgeToolActivity, secret) }
    }

    fun onClick2(v: View) = copyText("age", binding.keySecretInput.text)

    fun onClick3(v: View) = copyText("age", binding.keyPublicText.text)

    fun onClick4(v: View) = pasteInto(binding.keySecretInput)

    fun onClick5(v: View) = toggleHidden(binding.keySecretInput)

    fun onClick6(v: View) = pasteInto(binding.ageKeyInput)

    fun onClick7(v: View) = binding.ageKeyInput.setText("")

    fun onClick8(v: View) = toggleHidden(binding.ageKeyInput)

    fun onClick9(v: View) = pasteInto(binding.ageTextInput)

    fun onClick10(v: View) = binding.ageTextInput.setText("")

    fun onClick11(v: View) = openFileLauncher.launch(arrayOf("*/*"))

    fun onClick12(v: View) = clearFile()

    fun onClick13(v: View) = execute()

    fun onClick14(v: View) = copyText("age", outputText)

    fun onClick15(v: View) {
        binding.ageResultCard.visibility = View.GONE
    }

    fun onClick16(v: View) = copyText("age", binding.keyPublicText.text)

    fun onClick17(v: View) = openFileLauncher.launch(arrayOf("*/*"))

    // ---- AgeToolResultCallback: 0 the picked input, 1 where to save the output ----

    fun onFileResult0(uri: Uri?) {
        // A null uri means the picker was cancelled, and the current selection stays.
        if (uri == null) return
        // The name comes from the provider's display name, or else the last path segment of the
        // uri, or else "file".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        // Any failure, including a null input stream from the !! call, ends in runCatching and
        // gives null. The toast is then shown and the previous selection is kept.
        val copy = runCatching {
            val file = File.createTempFile("age", ".in", cacheDir)
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        }.getOrNull()
        if (copy == null) {
            Toast.makeText(this, R.string.toolbox_age_save_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // The old cached copy is deleted only after the new copy succeeds.
        selectedInputFile?.delete()
        selectedInputFile = copy
        selectedInputName = name
        binding.ageSelectedFileText.text = name
        binding.ageFileInputPanel.visibility = View.VISIBLE
        binding.ageTextInput.visibility = View.GONE
    }

    fun onFileResult1(uri: Uri?) {
        val pending = pendingOutputFile
        // A cancelled save, or no crypted file waiting, re-enables execute without writing
        // anything.
        if (uri == null || pending == null) {
            binding.ageExecuteBtn.isEnabled = true
            return
        }
        runOnDefaultDispatcher { AgeToolSaveFileTask(pending, this@AgeToolActivity, uri).run() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbox_copy, menu)
        copyMenuItem = menu.findItem(R.id.action_copy_report)
        // The visibility is decided by outputText at the moment the menu is built.
        copyMenuItem?.isVisible = outputText.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_copy_report) {
            copyText("age", outputText)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removes the cached input and any crypted output that was never saved, so temp files do
        // not build up in cacheDir.
        selectedInputFile?.delete()
        pendingOutputFile?.delete()
        super.onDestroy()
    }

    companion object {
        const val OP_KEYS = 0
        const val OP_ENCRYPT = 1
        const val OP_DECRYPT = 2
        /**
         * These strings are passed as the algorithm to ageGenKeyTask, depending on usePQKey.
         */
        const val KEY_X25519 = "x25519"
        const val KEY_PQ = "mlkem768-x25519"
    }
}
