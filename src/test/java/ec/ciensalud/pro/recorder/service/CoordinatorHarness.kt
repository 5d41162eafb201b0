package ec.ciensalud.pro.recorder.service

import android.Manifest
import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.net.ServerSocket
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs
import stubs.clinicserver.ClinicServer
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.start.PhoneHost

/**
 * The phone as these tests run it: a fresh process (the coordinator singleton set back to its start), the
 * keystore stand-in, the clinic server replacement in-process on a free port, free storage, a granted
 * microphone fed by [mic], and WorkManager on an in-memory database. Tests call the coordinator as MainActivity
 * does, with the application context.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CoordinatorHarness {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    /** A fixed free port, so the server can be stopped and started again at the same address. */
    protected val server = ClinicServer(port = ServerSocket(0).use { it.localPort })
    protected lateinit var baseUrl: String
    protected val coordinator = MandilRuntimeCoordinator
    protected val mic = Microphone()
    protected val state get() = coordinator.uiState.value

    @Before fun startPhone() {
        AndroidKeyStoreStandIn.install()
        baseUrl = server.start()
        val vaultDir = File(app.noBackupFilesDir, "mandil_blackbox_vault")
        // Unset stats read as 0 bytes, a full disk; the vault gets 8 GB.
        listOf(vaultDir, vaultDir.parentFile!!, Environment.getDataDirectory()).forEach {
            ShadowStatFs.registerStats(it, 2_000_000, 2_000_000, 2_000_000)
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider { mic }
        // What the manifest's InitializationProvider does once per process, here per test with an in-memory database.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))
        coordinator.ensureInitialized(app)
    }

    @After fun stopPhone() {
        PhoneHost.newProcess()
        server.stop()
        TimeZone.setDefault(startZone)
    }

    private val startZone = TimeZone.getDefault()

    /** The app process ends (its coroutines and capture stop) and starts again, as MainActivity starts it. */
    protected fun restartProcess() {
        PhoneHost.newProcess()
        coordinator.ensureInitialized(app)
    }

    /** Polls [probe], running the main looper, until it gives a value. */
    protected fun <T : Any> eventually(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; banner: ${state.statusBannerEs}")
            Thread.sleep(40)
        }
    }

    protected fun await(what: String, timeoutMs: Long = 20_000, cond: (MandilCompanionUiState) -> Boolean) =
        eventually(what, timeoutMs) { state.takeIf(cond) }

    /** Pairs with a PIN the desk issued, as typed on the link screen. */
    protected fun pairWithPin(): MandilCompanionUiState {
        val pin = server.admin("pairings", JSONObject()).getString("pin_code")
        coordinator.pairDevice(app, baseUrl, pin, "Pixel 7")
        return await("paired with PIN") { it.isPaired && it.doctorProfile != null }
    }

    /** What MainActivity calls after a successful fingerprint and the daily consent. */
    protected fun unlockToday() {
        coordinator.recordBiometricUnlockToday(app)
        coordinator.recordDailyConsentToday(app)
    }

    /** Waits until the stand-in microphone has served [seconds] of audio in all. */
    protected fun speak(seconds: Int) = eventually("$seconds s of audio") { mic.samplesServed.takeIf { it >= seconds * 16_000L } }

    protected fun serverEncounters() = server.admin("state").getJSONArray("encounters").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Stand-in microphone (Robolectric's AudioRecord source): a voiced 220 Hz tone for [speechSeconds], then
     * [pauseSeconds] of digital silence, repeating, served at about ten times real time.
     */
    class Microphone(@Volatile var speechSeconds: Int = 11, private val pauseSeconds: Int = 3) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var samplesServed = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val period = 16_000L * (speechSeconds + pauseSeconds)
            for (i in 0 until sizeInShorts) {
                val n = samplesServed + i
                val voiced = n % period < 16_000L * speechSeconds
                audioData[offsetInShorts + i] = if (voiced) (9000 * sin(2 * PI * 220 * n / 16_000)).toInt().toShort() else 0
            }
            samplesServed += sizeInShorts
            Thread.sleep(sizeInShorts / 160L)
            return sizeInShorts
        }
    }
}
