/*
 * Holds process-wide state for the companion recorder in one singleton. It shares a coroutine
 * scope, a read-only UI state stream, storage and hardware handles, and job handles for background
 * loops, an event stream and audio playback. The lateinit handles have no initializer, so they
 * must be assigned before anything reads them.
 */
package ec.ciensalud.pro.recorder.service

import android.media.AudioTrack
import android.os.Build
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.MobileDirectLoginPendingMfa
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.sse.EventSource
import java.io.File

object MandilRuntimeCoordinator {
    private const val MFA_SECURITY_CHANNEL_ID = "ciensalud_mandil_mfa_security_v1"
    private const val MFA_SECURITY_NOTIFICATION_ID = 9412
    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope,
     * and the IO dispatcher runs blocking work.
     */
    private val scope = CoroutineScope(SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    /**
     * Only this object can write the mutable flow, while callers get the read-only view below and
     * always see its latest value.
     */
    private val _uiState = MutableStateFlow(MandilCompanionUiState())
    val uiState: StateFlow<MandilCompanionUiState> = _uiState.asStateFlow()

    /**
     * Reading any lateinit property here before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var credStore: CompanionCredentialStore
    private lateinit var hardwareMonitor: ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
    private lateinit var vault: BlackBoxEncounterVault
    private lateinit var audioManager: AndroidPocketAudioCaptureManager
    private var liveTranscriber: ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber? = null
    private val apiClient = CompanionApiClient()
    private var dailyGateStore: DailyClinicalGateStore? = null

    private lateinit var patientCache: CompanionPatientCacheStore
    private lateinit var profileStore: CompanionDoctorProfileStore
    private var sseSource: EventSource? = null
    private var vaultRoot: File? = null
    private var deviceHardwareTag: String = ""
    
    // Device label falls back to a generic name when the model is unknown
    private var taggedDeviceName: String = Build.MODEL ?: "Android · Mandil"
    private var autoPairPollJob: Job? = null

    @Volatile private var initialized = false

    /**
     * These job handles start as null and keep a reference so the running coroutine can be
     * cancelled later.
     */
    private var tickerJob: Job? = null
    private var sseReconnectJob: Job? = null
    private var lastLiveUploadEpochMs: Long = 0L

    @Volatile
    private var pendingDirectLoginMfa: MobileDirectLoginPendingMfa? = null

    private var playbackThread: Thread? = null
    private var playbackTrack: AudioTrack? = null
}
