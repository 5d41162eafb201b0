/*
 * Stand-in for the phone that MainActivity runs on under Robolectric (the Android host here). The
 * start and the UI tests set it up, never the app: the keystore stand-in, the runtime permissions a
 * user grants, an enrolled fingerprint sensor answered through Robolectric's biometric shadows,
 * storage and battery figures, a microphone that plays a WAV file (silence without one), and a
 * camera whose picture comes from a bitmap. [newProcess] stands for the app being started afresh in
 * a new process, which Robolectric does not do between tests in one JVM.
 */
package stubs.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.keystore.AndroidKeyStoreStandIn

object PhoneHost {
    /** Sets up the phone's hardware; [wav] is what the microphone hears (silence when null). */
    fun install(wav: File? = null) {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // 64 GiB free of 128 GiB in 4 KiB blocks, wherever the app asks.
        for (dir in listOf(app.noBackupFilesDir, app.filesDir, Environment.getDataDirectory())) {
            ShadowStatFs.registerStats(dir, 32 * 1024 * 1024, 16 * 1024 * 1024, 16 * 1024 * 1024)
        }
        // 82 % on battery, 30 °C, drawing 350 mA from a 3200 mAh charge.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 82)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300),
        )
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 82)
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350_000L)
            setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_200_000L)
        }
        val pcm = wav?.let { pcmOfWav(it.readBytes()) } ?: ShortArray(0)
        ShadowAudioRecord.setSourceProvider { record -> Microphone(pcm, record.sampleRate) }
        // An online, validated network, as the background sync waits for.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Android starts the manifest's content providers with the app's process (androidx.startup's
        // provider initialises WorkManager); Robolectric leaves that to the host, once per JVM here.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /**
     * Ends the app process (its capture and coroutines stop) and forgets what the coordinator held for
     * it, so the next activity or ensureInitialized starts it afresh.
     */
    fun newProcess() {
        val coordinator = MandilRuntimeCoordinator
        fun field(name: String) = coordinator.javaClass.getDeclaredField(name).apply { isAccessible = true }
        if (coordinator.uiState.value.activeLocalEncounterKey != null) coordinator.audioManager.stopAndFlush()
        // Blocking calls finish what they started even when cancelled (and may launch more), so they are waited for.
        val job = (field("scope").get(coordinator) as CoroutineScope).coroutineContext.job
        coordinator.sseSource?.cancel()
        runBlocking {
            withTimeoutOrNull(15_000) {
                while (job.children.any()) job.children.toList().forEach { it.cancel(); it.join() }
            }
        }
        field("initialized").setBoolean(coordinator, false)
        coordinator._uiState.value = MandilCompanionUiState()
    }

    /** Touches the sensor for the prompt on screen; false when no prompt is waiting. */
    fun touchFingerprint(accepted: Boolean = true): Boolean {
        ShadowBiometricPrompt.getCurrentPrompt() ?: return false
        if (accepted) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiados intentos.")
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** Answers the camera app the activity started, if any, with [picture]; false when none was asked for. */
    fun answerCamera(activity: Activity, picture: Bitmap): Boolean {
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult() ?: return false
        if (request.intent.action != MediaStore.ACTION_IMAGE_CAPTURE) return false
        shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** The QR code of [text], black on white, as a screen shows it to the camera. */
    fun qrPicture(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) -0x1000000 else -1 }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /** The 16-bit samples of a PCM WAV file (its "data" chunk). */
    fun pcmOfWav(bytes: ByteArray): ShortArray {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = b.getInt(at + 4)
            if (id == "data") {
                val n = minOf(size, bytes.size - at - 8) / 2
                return ShortArray(n) { b.getShort(at + 8 + 2 * it) }
            }
            at += 8 + size + (size and 1)
        }
        return ShortArray(0)
    }

    /** Plays [pcm] once at the recorder's pace, then silence. */
    private class Microphone(private val pcm: ShortArray, private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = if (position < pcm.size) pcm[position++] else 0
            }
            if (isBlocking) Thread.sleep(1000L * sizeInShorts / sampleRate.coerceAtLeast(1))
            return sizeInShorts
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val shorts = ShortArray(sizeInBytes / 2)
            readInShortArray(shorts, 0, shorts.size, isBlocking)
            ByteBuffer.wrap(audioData, offsetInBytes, shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts)
            return shorts.size * 2
        }
    }
}
