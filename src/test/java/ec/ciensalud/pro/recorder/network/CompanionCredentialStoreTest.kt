/*
 * Checks CompanionCredentialStore, which keeps one device credential in a file inside a given
 * folder and also parses pairing QR payloads. Saved credentials are read back through a new store
 * on the same folder, so the values come from the file and not from memory. Invalid tokens are
 * rejected before anything is written, and a file that cannot be read loads as null and is
 * removed.
 */
package ec.ciensalud.pro.recorder.network

import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class CompanionCredentialStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    @Before fun setUp() {
        // The AndroidKeyStoreStandIn provider is installed before any store is created in each
        // test.
        AndroidKeyStoreStandIn.install()
        dir = tmp.newFolder("vault")
    }

    /**
     * Builds a token from cs_comp_v1, a dot, the unpadded base64url of {"sub": sub}, another dot
     * and 64 hex characters; the store reads the subject from the middle part.
     */
    private fun token(sub: String) =
        "cs_comp_v1." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub"}""".toByteArray()) +
            "." + "ab".repeat(32)

    /**
     * These are untidy values: a padded base URL with a trailing slash, a blank device name and an
     * empty professional id, all of which load back sanitised.
     */
    private fun creds() = CompanionCredentials(
        serverBaseUrl = " http://127.0.0.1:5340/ ",
        companionToken = token("prof-7"),
        deviceId = "dev-1",
        deviceName = " ",
        professionalId = "",
        pairedAtEpochMs = 1234L,
    )

    @Test fun savedCredentialsLoadBackSanitisedAndClearRemovesThem() {
        val store = CompanionCredentialStore(dir)
        store.save(creds())
        val loaded = CompanionCredentialStore(dir).load()!!
        assertEquals("http://127.0.0.1:5340", loaded.serverBaseUrl)
        // The empty professional id is filled in from the token's subject.
        assertEquals("prof-7", loaded.professionalId)
        // A blank device name is replaced by a default label.
        assertEquals("Android · Mandil", loaded.deviceName)
        assertEquals(1234L, loaded.pairedAtEpochMs)
        store.clear()
        assertNull(store.load())
    }

    @Test fun parsesBothQrPayloadShapes() {
        val qrAuth = CompanionCredentialStore.tryParseQrPayload(
            """ {"s":"cs_qr_v1","u":"http://h:5340","t":"tok-1"} """,
        )!!
        // The compact shape has no pairing id and defaults to bind mode.
        assertEquals(CompanionCredentialStore.Companion.ParsedQrPayload("http://h:5340", null, "tok-1", "bind"), qrAuth)
        val login = CompanionCredentialStore.tryParseQrPayload(
            """{"schema":"ciensalud.mandil_qr_auth.v1","mode":"login","qr_token":"tok-2"}""",
        )!!
        assertEquals("login", login.qrAuthMode)
        // The login shape carries no base URL, so baseUrl is null.
        assertNull(login.baseUrl)
        val pair = CompanionCredentialStore.tryParseQrPayload(
            """{"v":"ciensalud.pair.v1","base_url":"http://h","pairing_id":"p-1","qr_token":"q-1"}""",
        )!!
        // The pairing shape gives a base URL, a pairing id and a token, with no QR mode.
        assertEquals(CompanionCredentialStore.Companion.ParsedQrPayload("http://h", "p-1", "q-1", null), pair)
    }

    @Test fun rejectsQrPayloadsItCannotUse() {
        // These are refused: a bare word, broken JSON, a compact payload without its token and an
        // unknown version; each payload also serves as the assertion message.
        listOf(
            "salvia-faro-42",
            "{not json",
            """{"s":"cs_qr_v1","u":"http://h"}""",
            """{"v":"other.v1","qr_token":"q"}""",
        ).forEach { assertNull(it, CompanionCredentialStore.tryParseQrPayload(it)) }
    }

    @Test fun invalidCredentialsAreRefusedAndLeaveTheStoredOnes() {
        val store = CompanionCredentialStore(dir)
        store.save(creds())
        assertThrows(IllegalArgumentException::class.java) {
            store.save(creds().copy(companionToken = "plain-token"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A token with the right prefix and hex tail but a different payload segment is
            // refused as well.
            store.save(creds().copy(companionToken = "cs_comp_v1.e30." + "ab".repeat(32)))
        }
        // The refused saves left the first credentials on disk.
        assertEquals("dev-1", store.load()?.deviceId)
    }

    @Test fun unreadableFileLoadsAsNothingAndIsDeleted() {
        val file = File(dir, "companion_credentials.enc")
        // Sixty-four bytes counting up from 0, which the store did not write.
        file.writeBytes(ByteArray(64) { it.toByte() })
        assertNull(CompanionCredentialStore(dir).load())
        // Loading deletes the unreadable file.
        assertFalse(file.exists())
    }
}
