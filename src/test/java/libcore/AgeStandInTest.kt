package libcore

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import io.nekohasekai.sagernet.utils.ToolboxModels
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgeStandInTest {

    private fun crypt(mode: String, data: String, key: String) =
        ToolboxModels.parseAgeCryptResult(
            Libcore.ageCrypt(JSONObject().put("mode", mode).put("data", data).put("passphrase", key).toString())
        )!!

    @Test
    fun textRoundTripsThroughEachKeyTypeAndAWrongKeyFails() {
        for (type in listOf("x25519", "mlkem768-x25519")) {
            val pair = ToolboxModels.parseAgeKeyPair(Libcore.ageGenerateKeyWithType(type))!!
            assertEquals("", pair.error)
            assertEquals(type, pair.keyType)
            val derived = ToolboxModels.parseAgeKeyPair(Libcore.ageDerivePublicKey(pair.secretKey))!!
            assertEquals(pair.publicKey, derived.publicKey)
            assertEquals(type, derived.keyType)

            val sealed = crypt("encrypt", "hello age", pair.publicKey)
            assertEquals("", sealed.error)
            assertTrue(sealed.data.startsWith("-----BEGIN AGE ENCRYPTED FILE-----"))
            assertEquals("hello age", crypt("decrypt", sealed.data, pair.secretKey).data)

            val other = ToolboxModels.parseAgeKeyPair(Libcore.ageGenerateKeyWithType(type))!!
            val wrong = crypt("decrypt", sealed.data, other.secretKey)
            assertEquals("", wrong.data)
            assertTrue(wrong.error, wrong.error.contains("no identity matched"))
        }
        assertTrue(ToolboxModels.parseAgeKeyPair(Libcore.ageDerivePublicKey("AGE-SECRET-KEY-1XYZ"))!!.error.isNotBlank())
    }

    @Test
    fun filesRoundTripThroughAPassphraseWithArmor() {
        val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val plain = File(dir, "plain.bin").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }
        val sealed = File(dir, "plain.bin.age")
        val opened = File(dir, "opened.bin")
        fun file(mode: String, input: File, output: File, passphrase: String) =
            ToolboxModels.parseAgeFileCryptResult(
                Libcore.ageCryptFile(
                    JSONObject().put("mode", mode).put("inputPath", input.path).put("outputPath", output.path)
                        .put("passphrase", passphrase).put("armor", true).toString()
                )
            )!!

        val encrypted = file("encrypt", plain, sealed, "correct horse")
        assertEquals("", encrypted.error)
        assertEquals(sealed.length(), encrypted.bytes)
        assertTrue(sealed.readText().startsWith("-----BEGIN AGE ENCRYPTED FILE-----\n"))

        val decrypted = file("decrypt", sealed, opened, "correct horse")
        assertEquals("", decrypted.error)
        assertEquals(plain.length(), decrypted.bytes)
        assertTrue(plain.readBytes().contentEquals(opened.readBytes()))

        assertEquals("incorrect passphrase", file("decrypt", sealed, opened, "wrong horse").error)
    }
}
