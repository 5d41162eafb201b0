/*
 * Drives MainActivity end to end under Robolectric with native graphics, finding and clicking
 * widgets by their Spanish text while a local ClinicServer answers the app's network calls.
 * PhoneHost answers the app's camera requests and fingerprint prompts. Each test starts the server
 * on a free port and brackets the run with PhoneHost.newProcess calls. Tests that need an already
 * linked phone first redeem a real pairing PIN and save the credentials before the activity
 * launches, so the app sees them at startup. Outcomes are checked on screen and through the
 * server's admin endpoints.
 */
package ec.ciensalud.pro.recorder

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.clinicserver.ClinicServer
import stubs.start.PhoneHost

/** MainActivity's screens driven by their text, against the clinic server replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityContentTest {
    /**
     * An empty rule launches no activity itself, which lets pairWithPin write credentials before
     * launch() opens MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Port 0 makes the OS pick a free port; the probe socket is closed by use, and the server is
     * then built on that number.
     */
    private val server = ClinicServer(port = ServerSocket(0).use { it.localPort })
    private lateinit var baseUrl: String

    @Before fun setUp() {
        baseUrl = server.start()
        PhoneHost.newProcess()
        PhoneHost.install()
    }

    @After fun tearDown() {
        PhoneHost.newProcess()
        server.stop()
    }

    @Test fun pairsByQrAndFingerprint() = launch { activity ->
        val qr = server.admin("qr-sessions", JSONObject().put("mode", "bind"))
        compose.onNodeWithText("Escanear código QR").performClick()
        // Lets the click's camera request go out before answerCamera replies to it.
        compose.waitForIdle()
        assertTrue(PhoneHost.answerCamera(activity, PhoneHost.qrPicture(qr.getString("qr_payload"))))
        assertTrue(PhoneHost.touchFingerprint())
        // The fingerprint that bound the phone also opens today's work.
        waitForText("Audio en tiempo real")
        // Reads the server-side status of the QR token after the phone has finished pairing.
        assertEquals("consumed", server.admin("qr-sessions/" + qr.getString("qr_token")).getString("status"))
    }

    @Test fun profileGateRetriesThenTheDailyLockOpensByFingerprint() {
        pairWithPin()
        // The server goes down after pairing but before launch, so the app's first profile request
        // at startup fails and the retry screen appears.
        server.stop()
        launch {
            waitForText("Reintentar")
            server.start()
            compose.onNodeWithText("Reintentar").performClick()
            waitForText("Ingresar con huella")
            // The lock asks by itself; a refused fingerprint leaves the lock with the sensor's message.
            waitUntil { PhoneHost.touchFingerprint(accepted = false) }
            waitForText("Demasiados intentos.")
            // The button raises a new prompt, and this time the fingerprint is accepted.
            compose.onNodeWithText("Ingresar con huella").performClick()
            assertTrue(PhoneHost.touchFingerprint())
            waitForText("Audio en tiempo real")
        }
    }

    @Test fun theDailyLockUnpairsAfterConfirmation() {
        pairWithPin()
        launch {
            waitForText("Ingresar con huella")
            // The second click is the confirmation; the test then expects the app back on the
            // pairing screen.
            compose.onNodeWithText("Revocar enlace / asignación").performClick()
            compose.onNodeWithText("Borrar sesión contaminada").performClick()
            waitForText("Vincular con tu Estación")
        }
    }

    @Test fun mfaCardApprovesWithFingerprintAndDenies() {
        pairWithPin()
        val first = server.admin("mfa-challenges", JSONObject().put("browser_hint", "Chrome · Quito"))
        launch {
            waitForText("Autorizar ingreso web")
            compose.onNodeWithText("Solicitud desde Chrome · Quito", substring = true).assertExists()
            // The expected number is zero-padded to two digits, so 7 becomes "07", matching the
            // button text.
            compose.onNodeWithText(String.format("%02d", first.getInt("correct_number"))).performClick()
            compose.onNodeWithText("Confirmar con huella").performClick()
            assertTrue(PhoneHost.touchFingerprint())
            // The approval also unlocks the day, so the recorder comes next.
            waitForText("Audio en tiempo real")
            assertEquals("approved", challengeStatus(first))

            // The second challenge is raised only after the recorder shows, and it carries no
            // browser hint.
            val second = server.admin("mfa-challenges", JSONObject())
            waitForText("Autorizar ingreso web")
            compose.onNodeWithText("No fui yo · Rechazar").performClick()
            // Both effects are awaited separately: first the card leaves the screen, then the
            // server reports the denial.
            waitUntil { compose.onAllNodesWithTextCount("Autorizar ingreso web") == 0 }
            waitUntil { challengeStatus(second) == "denied" }
        }
    }

    private fun challengeStatus(c: JSONObject) = server.admin("mfa-challenges/" + c.getString("challenge_id")).getString("status")

    /** Pairs this phone with a desk PIN, as a saved login the app finds at its start. */
    private fun pairWithPin() {
        val pin = server.admin("pairings", JSONObject()).getString("pin_code")
        // The cast to Ok throws if redeeming fails, which stops the test right there.
        val creds = (CompanionApiClient().redeemPairing(baseUrl, pin, "Pixel 7") as ApiOutcome.Ok).value
        val app = ApplicationProvider.getApplicationContext<Application>()
        CompanionCredentialStore(File(app.noBackupFilesDir, "mandil_blackbox_vault")).save(creds)
    }

    private fun launch(body: (Activity) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            // Captures the activity so the body can pass it to PhoneHost; use closes the scenario
            // after the body, even when an assertion fails.
            scenario.onActivity { activity = it }
            body(activity)
        }
    }

    /**
     * waitUntil throws a ComposeTimeoutException after 20 s.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 20_000) { condition() }

    private fun waitForText(text: String) = waitUntil { compose.onAllNodesWithTextCount(text) > 0 }

    /**
     * Counts matching nodes instead of asserting, so polling does not throw while the text is
     * still absent.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
