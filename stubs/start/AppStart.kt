/*
 * The start: launches MainActivity under Robolectric (the Android host here) against the clinic
 * server replacement, with the phone's stand-ins from PhoneHost, then writes a PNG of the screen to
 * target/start-screen.png and prints the texts on it. It is a JUnit class only so that Maven can run
 * it under Robolectric; its name keeps it out of the normal test run. Run it with
 *   mvn -B -q test -Dtest=AppStart [-Dstart.wav=FILE.wav] [-Dstart.picture=FILE|desk] [-Dstart.tap="Text,..."]
 * start.wav: what the microphone hears (16 kHz mono PCM; silence without it).
 * start.picture: what the camera photographs, an image file or "desk" for the pairing QR that the
 * desk shows (a bind QR session made on the server replacement).
 * start.tap: texts on screen to tap in order, as a user would, e.g. "Escanear código QR".
 * The fingerprint sensor accepts every prompt. The server listens on PORT (default 5340).
 */
package stubs.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import ec.ciensalud.pro.recorder.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.clinicserver.ClinicServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ClinicServer(port = (System.getProperty("PORT") ?: System.getenv("PORT") ?: "5340").toInt())
        println("start: clinic server replacement at ${server.start()}")
        PhoneHost.install(System.getProperty("start.wav")?.takeIf { it.isNotBlank() }?.let(::File))
        val picture = when (val p = System.getProperty("start.picture").orEmpty()) {
            "" -> null
            "desk" -> PhoneHost.qrPicture(server.admin("qr-sessions", JSONObject().put("mode", "bind")).getString("qr_payload"))
            else -> BitmapFactory.decodeFile(p) ?: error("start.picture: can't read $p")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            settle(activity, picture)
            System.getProperty("start.tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                // Brought into view first where it sits in a scrolling screen, as a user would scroll to it.
                compose.onNodeWithText(it).apply { runCatching { performScrollTo() } }.performClick()
                settle(activity, picture)
            }
            val png = File("target/start-screen.png").absoluteFile
            png.outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: screen written to $png; texts on screen:")
            compose.onAllNodesWithTexts().forEach { println("  $it") }
        }
        server.stop()
    }

    /** Lets the app run for a few seconds, answering the camera and the fingerprint prompts it raises. */
    private fun settle(activity: Activity, picture: Bitmap?) {
        repeat(25) {
            compose.waitForIdle()
            if (picture != null) PhoneHost.answerCamera(activity, picture)
            PhoneHost.touchFingerprint()
            Thread.sleep(200)
        }
        compose.waitForIdle()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTexts(): List<String> =
        onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun screenshot(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        return bitmap
    }
}
