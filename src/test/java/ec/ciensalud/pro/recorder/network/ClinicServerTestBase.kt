package ec.ciensalud.pro.recorder.network

import ec.ciensalud.pro.recorder.audio.WavAndImaAdpcmCodec
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.clinicserver.ClinicServer

/** Runs the clinic server replacement in-process on a free port for each test; the client points at it by base URL. */
@RunWith(RobolectricTestRunner::class)
abstract class ClinicServerTestBase {
    protected val server = ClinicServer()
    protected val client = CompanionApiClient()
    protected lateinit var baseUrl: String

    @Before fun startServer() {
        baseUrl = server.start()
    }

    @After fun stopServer() = server.stop()

    /** Pairs [deviceName] with a PIN the desk issued. */
    protected fun pairWithPin(deviceName: String = PHONE): CompanionCredentials {
        val pin = server.admin("pairings", JSONObject()).getString("pin_code")
        return ok(client.redeemPairing(baseUrl, pin, deviceName))
    }

    protected fun <T> ok(outcome: ApiOutcome<T>): T {
        assertTrue("expected Ok, got $outcome", outcome is ApiOutcome.Ok)
        return (outcome as ApiOutcome.Ok).value
    }

    /** A mono 16 kHz PCM16 WAV of [seconds] of a 220 Hz tone at [amplitude]. */
    protected fun wav(seconds: Double, amplitude: Int): ByteArray = WavAndImaAdpcmCodec.encodePcm16Wav(
        ShortArray((16000 * seconds).toInt()) { (amplitude * sin(2 * PI * 220 * it / 16000)).toInt().toShort() }, 16000)

    companion object {
        const val PHONE = "Pixel 7 · ID:abcdef0123"
    }
}
