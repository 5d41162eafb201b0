/*
 * Holds process-wide state for the companion recorder in one singleton. It shares a coroutine
 * scope, a read-only UI state stream, storage and hardware handles, and job handles for background
 * loops, an event stream and audio playback. The lateinit handles have no initializer, so they
 * must be assigned before anything reads them.
 */
package ec.ciensalud.pro.recorder.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ec.ciensalud.pro.recorder.MainActivity
import ec.ciensalud.pro.recorder.R
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptConsolidator
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptProcessor
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.audio.VadSpeechSlice
import ec.ciensalud.pro.recorder.audio.VoiceVisualFrame
import ec.ciensalud.pro.recorder.hardware.BatteryAssuranceTier
import ec.ciensalud.pro.recorder.hardware.ConsultationAssuranceReport
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.hardware.StorageAssuranceLevel
import ec.ciensalud.pro.recorder.network.ActiveEncounterPointer
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.CompanionTelemetryPayload
import ec.ciensalud.pro.recorder.network.CompanionWordTokenGenerator
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.MandilMfaChallenge
import ec.ciensalud.pro.recorder.network.MobileDirectLoginPendingMfa
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.profile.UiPreferencesContract
import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.sse.EventSource
import org.json.JSONException
import org.json.JSONObject

/**
 * Coordinador de runtime: orquesta el vault local, los almacenes de credenciales y perfil,
 * la captura de audio y el estado de la UI con el contexto Android.
 *
 * A process-wide singleton, so every field below is shared by all callers, activities and
 * coroutines for the life of the process.
 */
object MandilRuntimeCoordinator {
    private const val MFA_SECURITY_CHANNEL_ID = "ciensalud_mandil_mfa_security_v1"
    private const val MFA_SECURITY_NOTIFICATION_ID = 9412
    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling its siblings or the scope,
     * and the IO dispatcher runs blocking work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only this object can write the mutable flow, while callers get the read-only view below and
     * always see its latest value.
     */
    internal val _uiState = MutableStateFlow(MandilCompanionUiState())
    val uiState: StateFlow<MandilCompanionUiState> = _uiState.asStateFlow()

    /**
     * Reading any lateinit property here before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var credStore: CompanionCredentialStore
    internal lateinit var hardwareMonitor: HardwareAssuranceMonitor
    internal lateinit var vault: BlackBoxEncounterVault
    internal lateinit var audioManager: AndroidPocketAudioCaptureManager
    private lateinit var liveTranscriber: LiveSpeechTranscriber
    internal val apiClient = CompanionApiClient()
    private lateinit var dailyGateStore: DailyClinicalGateStore

    internal lateinit var patientCache: CompanionPatientCacheStore
    internal lateinit var profileStore: CompanionDoctorProfileStore
    internal var sseSource: EventSource? = null
    private lateinit var vaultRoot: File
    internal var deviceHardwareTag: String = ""
    
    // Device label falls back to a generic name when the model is unknown
    internal var taggedDeviceName: String = Build.MODEL ?: "Android · Mandil"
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
    internal var pendingDirectLoginMfa: MobileDirectLoginPendingMfa? = null

    private var playbackThread: Thread? = null
    private var playbackTrack: AudioTrack? = null

    /*
     * Builds the on-device stores, hardware monitor, audio capture and speech transcriber once per
     * process, all rooted in one no-backup directory, then derives the starting UI state from what
     * those stores hold. ensureInitialized is the single entry point. It creates every component,
     * reconciles the cached profile, daily gate and patient cache against the saved credentials, and
     * seeds the patient cache from local manifests. It then publishes one combined _uiState update.
     * The lateinit fields can only be read after that call, and afterwards it starts pocket monitoring
     * and branches on whether credentials exist.
     */
    @Synchronized
    fun ensureInitialized(context: Context) {
        if (initialized) return
        // Components built here get the application context, so they never keep the caller's
        // Activity or Service alive.
        val appCtx = context.applicationContext
        // noBackupFilesDir is excluded from Android auto-backup, and mkdirs does nothing when the
        // directory already exists.
        vaultRoot = File(appCtx.noBackupFilesDir, "mandil_blackbox_vault").apply { mkdirs() }
        vault = BlackBoxEncounterVault(vaultRoot)
        credStore = CompanionCredentialStore(vaultRoot)
        profileStore = CompanionDoctorProfileStore(vaultRoot)
        dailyGateStore = DailyClinicalGateStore(vaultRoot)
        patientCache = CompanionPatientCacheStore(vaultRoot)
        hardwareMonitor = HardwareAssuranceMonitor(appCtx, vaultRoot)
        // The capture manager calls this back on audio changes, and it rewrites only the audio and
        // Bluetooth fields of _uiState, keeping every other field as it was.
        audioManager = AndroidPocketAudioCaptureManager(appCtx) {
            _uiState.update {
                it.copy(
                    bluetoothEnabled = isBluetoothEnabledSafe(appCtx),
                    micSource = audioManager.activeMicSource,
                    micInputDeviceName = audioManager.activeInputDeviceProductName,
                    preferredAudioInputKey = audioManager.preferredSelectionKey,
                    availableAudioInputs = audioManager.listInputCandidates()
                )
            }
        }
        liveTranscriber = LiveSpeechTranscriber(appCtx)

        deviceHardwareTag = CompanionDeviceIdentity.hardwareTag(appCtx)
        taggedDeviceName = CompanionDeviceIdentity.resolveMarketingDeviceName(appCtx)
        initialized = true

        val persistedCredentials = credStore.load()
        var cachedProfile = profileStore.load()
        // With no saved credentials, the profile, gate and patient stores are wiped. With
        // credentials, they are wiped only when the cached profile names a different non-blank
        // professionalId: credentials for A and a cached profile for B clear all three, while a
        // profile with a blank id is kept.
        if (persistedCredentials == null) {
            profileStore.clear()
            dailyGateStore.clear()
            patientCache.clear()
            cachedProfile = null
        } else if (
            cachedProfile != null &&
            cachedProfile.profile.professionalId.isNotBlank() &&
            cachedProfile.profile.professionalId != persistedCredentials.professionalId
        ) {
            profileStore.clear()
            dailyGateStore.clear()
            patientCache.clear()
            cachedProfile = null
        }

        // Both flags are true only when credentials exist and the gate record matches this
        // professionalId for today's date string, so without credentials the empty professionalId
        // never matters.
        val today = dailyGateStore.currentLocalDateIso()
        val gateState = dailyGateStore.load()
        val professionalId = persistedCredentials?.professionalId.orEmpty()
        val biometricUnlocked = persistedCredentials != null &&
            gateState.isBiometricUnlockedFor(professionalId, today)
        val dailyConsentAccepted = persistedCredentials != null &&
            gateState.isDailyConsentAcceptedFor(professionalId, today)

        val report = hardwareMonitor.sampleAssurance()
        val manifests = vault.listAllManifests()
        if (persistedCredentials != null) {
            for (m in manifests) {
                // Only this professional's "with_patient" manifests that carry an identifier or a
                // name hint become cache entries. A manifest with a name hint but no identifier is
                // stored under its localEncounterKey with identifier "SIN-DOC". A missing name
                // falls back to patientBadge.
                if (m.professionalId == persistedCredentials.professionalId && m.offlineMode == "with_patient") {
                    // Recuerda en la caché los pacientes del historial local
                    if (m.offlinePatientIdentifier.isNotBlank() || m.offlinePatientNameHint.isNotBlank()) {
                        patientCache.remember(
                            PatientSummaryCardData(
                                patientId = m.offlinePatientIdentifier.ifBlank { m.localEncounterKey },
                                identifier = m.offlinePatientIdentifier.ifBlank { "SIN-DOC" },
                                name = m.offlinePatientNameHint.ifBlank { m.patientBadge }
                            )
                        )
                    }
                }
            }
        }

        // Without credentials the quick-pick list is empty, matching the cache that was cleared
        // above.
        val recentPatients = if (persistedCredentials != null) {
            patientCache.listAvailableForQuickPick()
        } else {
            emptyList()
        }

        val initialProfile = cachedProfile?.profile
        // Refreshed before the audio properties are read below, so the first published state shows
        // the current input choice.
        audioManager.refreshPreferredInputDevice()
        // A blank or missing server URL falls back to DEFAULT_SERVER_BASE_URL. The consent
        // timestamp is 0 unless consent was accepted today.
        _uiState.update {
            it.copy(
                isPaired = persistedCredentials != null,
                serverBaseUrl = persistedCredentials?.serverBaseUrl?.takeIf { u -> u.isNotBlank() }
                    ?: CompanionApiClient.DEFAULT_SERVER_BASE_URL,
                deviceName = taggedDeviceName,
                hardwareTag = deviceHardwareTag,
                bluetoothEnabled = isBluetoothEnabledSafe(appCtx),
                micSource = audioManager.activeMicSource,
                micInputDeviceName = audioManager.activeInputDeviceProductName,
                preferredAudioInputKey = audioManager.preferredSelectionKey,
                availableAudioInputs = audioManager.listInputCandidates(),
                professionalId = professionalId,
                pairedDoctorName = initialProfile?.displayName,
                doctorProfile = initialProfile,
                uiPreferences = initialProfile?.uiPreferences ?: UiPreferencesContract(),
                biometricUnlockedToday = biometricUnlocked,
                dailyConsentAcceptedToday = dailyConsentAccepted,
                dailyConsentAcceptedAtEpochMs = if (dailyConsentAccepted) gateState.dailyConsentAcceptedAtEpochMs else 0L,
                doctorProfileAwaitingSync = cachedProfile?.hasPendingPatch == true,
                recentPatients = recentPatients,
                assuranceReport = report,
                vaultHistory = manifests
            )
        }
        
        hardwareMonitor.startPocketMonitoring { unsafeLightCovered ->
            val state = _uiState.value
            // syncState comes from a snapshot taken before the update, while pocketModeEnabled and
            // manualPocketLock are read inside it. With pocket mode on, a recording in progress
            // and the sensor covered, the UI locks. manualPocketLock alone also locks it.
            val isRecordingActive = state.syncState == VaultSyncState.RECORDING_LOCAL_VAULT || 
                                    state.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY

            // Bloqueo de bolsillo: sensor cubierto durante una grabación en modo bolsillo, o bloqueo manual
            _uiState.update {
                it.copy(
                    inCoatPocket = unsafeLightCovered,
                    pocketShieldLocked = (it.pocketModeEnabled && isRecordingActive && unsafeLightCovered) ||
                        it.manualPocketLock
                )
            }
        }

        // The startup path depends only on whether saved credentials exist, and the manifests
        // already loaded are passed on so they are not listed again.
        if (persistedCredentials != null) {
            verifySingleDeviceAndSyncOnStartup(appCtx, persistedCredentials, manifests)
        } else {
            startOrRefreshAutoPairingLoop(appCtx, forceNewToken = false)
        }
    }

    /** True when this phone holds a stored doctor login (companion credentials). */
    fun hasDoctorLogin(context: Context): Boolean {
        ensureInitialized(context)
        return credStore.load() != null
    }

    /** True while audio is being captured into the vault (online or survival mode). */
    fun isRecording(context: Context): Boolean {
        ensureInitialized(context)
        return _uiState.value.isRecording
    }

    /*
     * Pairs this device with a server account and keeps the pairing state as one process-wide
     * singleton. The auto-pairing loop posts a word token to the server every five seconds until the
     * server returns credentials. Those credentials go to verifySingleDeviceAndApplyPairing, which
     * checks the signed format, that the device is the only active one and that the professional
     * identity matches. Only then does it save the credentials and profile and publish a paired state.
     * Every outcome is reported through _uiState with Spanish banner text, and ensureInitialized has
     * to run before any path reads the lateinit stores.
     */
    /** Revalida en segundo plano la exclusividad del dispositivo con las credenciales guardadas al arrancar. */
    private fun verifySingleDeviceAndSyncOnStartup(
        appCtx: Context,
        creds: CompanionCredentials,
        manifests: List<VaultEncounterManifest>,
    ) {
        // The Boolean result is dropped, so the caller learns the outcome only from _uiState.
        scope.launch {
            verifySingleDeviceAndSyncOnStartup(creds, appCtx, manifests)
        }
    }

    /**
     * Reutiliza (o genera de nuevo) una palabra-clave local y sondea el servidor hasta completar el
     * emparejamiento automático.
     */
    fun startOrRefreshAutoPairingLoop(
        context: Context,
        forceNewToken: Boolean = false,
        overrideServerBaseUrl: String? = null,
    ) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val current = _uiState.value
        // An already paired device gets no new token and no polling loop.
        if (current.isPaired) return

        // The override is trimmed, so a blank override counts as no override.
        val candidateBase = overrideServerBaseUrl?.trim().orEmpty()
        // The current token is kept unless forceNewToken is set or no token has been generated
        // yet. For example, token "X" with forceNewToken=false posts "X" again.
        val token = when {
            !forceNewToken && current.wordToken.isNotBlank() -> current.wordToken
            else -> CompanionWordTokenGenerator.generate()
        }
        // Falls back in order from the override to the stored URL to the default. For example, an
        // override of "  " and a stored "" resolve to DEFAULT_SERVER_BASE_URL.
        val baseUrl = candidateBase.ifBlank { current.serverBaseUrl.ifBlank { CompanionApiClient.DEFAULT_SERVER_BASE_URL } }
        _uiState.update {
            it.copy(
                wordToken = token,
                serverBaseUrl = baseUrl,
                serverServiceOnline = if (candidateBase.isNotBlank()) null else it.serverServiceOnline,
                autoPairingTokenExpired = false,
                statusBannerEs = if (forceNewToken) null else it.statusBannerEs,
            )
        }
        // A single refresh runs at once, separate from the per-iteration refresh inside the loop.
        scope.launch { publishServerServiceHealth(baseUrl) }

        // Cancelling first means at most one loop posts at a time. The new loop captures this
        // call's token.
        autoPairPollJob?.cancel()
        autoPairPollJob = scope.launch { runAutoPairingLoop(token, appCtx) }
    }

    /**
     * Verifica que la cuenta no tenga otro dispositivo activo y que la identidad profesional coincida
     * antes de guardar el emparejamiento.
     */
    internal fun verifySingleDeviceAndApplyPairing(
        appCtx: Context,
        candidateCreds: CompanionCredentials,
        preloadedProfile: DoctorProfileSummary? = null,
    ): Boolean {
        // This is the first check and makes no network call. A rejected credential leaves the
        // stored pairing unchanged.
        if (!candidateCreds.hasValidSignedFormat) {
            _uiState.update {
                it.copy(
                    directLoginMfaPending = false,
                    statusBannerEs = "Credencial rechazada: formato de token no firmado.",
                    isWorking = false,
                )
            }
            return false
        }

        // A preloaded profile skips both the device-exclusivity check and the profile fetch.
        if (preloadedProfile == null) {
            when (val remoteDevices = apiClient.listCompanionDevices(candidateCreds)) {
                is ApiOutcome.Ok -> {
                    // A conflict is looked for among the account's devices, using this device's
                    // id, hardware tag, Build.MODEL and tagged name.
                    val conflict =
                        CompanionDeviceIdentity.findConflictingActiveDevice(
                            devices = remoteDevices.value,
                            currentDeviceId = candidateCreds.deviceId,
                            currentHardwareTag = deviceHardwareTag,
                            allowUntaggedSameModel = Build.MODEL.orEmpty(),
                            extraSameModelAliases = setOf(taggedDeviceName),
                        )
                    if (conflict != null) {
                        val humanName = CompanionDeviceIdentity.humanizeDeviceLabel(conflict.deviceName)
                        _uiState.update {
                            it.copy(
                                isPaired = false,
                                statusBannerEs =
                                    "Acceso bloqueado: su cuenta ya tiene otro dispositivo vinculado ($humanName). Solo se permite 1 dispositivo activo; revóquelo primero en su Estación Clínica Digital.",
                                isWorking = false,
                            )
                        }
                        // Every rejection returns before anything is saved, so the earlier
                        // credentials and profile stay as they were.
                        return false
                    }
                }
                is ApiOutcome.UnauthorizedRevoked -> {
                    _uiState.update {
                        it.copy(
                            isPaired = false,
                            statusBannerEs = "Vinculación no autorizada (${remoteDevices.reason}).",
                            isWorking = false,
                        )
                    }
                    return false
                }
                else -> {
                    _uiState.update {
                        it.copy(
                            isPaired = false,
                            statusBannerEs =
                                "No se pudo verificar la exclusividad del dispositivo con ${candidateCreds.serverBaseUrl}.",
                            isWorking = false,
                        )
                    }
                    return false
                }
            }
        }

        val doctorProfile =
            if (preloadedProfile != null) {
                preloadedProfile
            } else {
                when (val profileRes = apiClient.fetchDoctorProfile(candidateCreds)) {
                    is ApiOutcome.Ok -> profileRes.value
                    else -> {
                        _uiState.update {
                            it.copy(
                                isPaired = false,
                                statusBannerEs =
                                    "No fue posible obtener su perfil único desde ${candidateCreds.serverBaseUrl}.",
                                isWorking = false,
                            )
                        }
                        return false
                    }
                }
            }
        // The profile's id wins, and the credential's id is used only when the profile's is blank.
        // For example, profile "" with credential "P1" gives P1, profile "P2" with credential ""
        // gives P2, profile "P2" with credential "P1" is rejected, and both blank is rejected.
        val canonicalProfessionalId = doctorProfile.professionalId.ifBlank { candidateCreds.professionalId }
        if (canonicalProfessionalId.isBlank() || (
                candidateCreds.professionalId.isNotBlank() &&
                    doctorProfile.professionalId.isNotBlank() &&
                    candidateCreds.professionalId != doctorProfile.professionalId
                )
        ) {
            _uiState.update {
                it.copy(
                    isPaired = false,
                    statusBannerEs = "Conflicto de identidad entre la sesión y el perfil profesional.",
                    isWorking = false,
                )
            }
            return false
        }

        // The server's device name is replaced by taggedDeviceName before saving.
        val pairedCredentials =
            candidateCreds.copy(
                professionalId = canonicalProfessionalId,
                deviceName = taggedDeviceName,
            )
        val previous = profileStore.load()
        // The gate and the patient cache are cleared only when a stored profile has a different
        // id. A missing profile, or one without an id, clears nothing.
        if (previous?.profile?.professionalId != null &&
            previous.profile.professionalId != canonicalProfessionalId
        ) {
            // Cambio de identidad: no heredar gate ni cache de otro perfil.
            dailyGateStore.clear()
            patientCache.clear()
        }

        // When this runs from inside the polling loop, it cancels that loop's own job, and the
        // caller's break then exits it.
        autoPairPollJob?.cancel()
        // Secrets are cleared before the reference is dropped, and any pending direct-login MFA
        // step is discarded.
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        credStore.save(pairedCredentials)
        profileStore.saveSynced(doctorProfile)
        // The gate is read after a possible clear, so a previous profile's unlock or consent is
        // never carried over.
        val localDayIso = dailyGateStore.currentLocalDateIso()
        val gateState = dailyGateStore.load()
        // Both flags depend on the professional id and the local calendar day, so yesterday's
        // unlock or consent gives false.
        val biometricUnlocked = gateState.isBiometricUnlockedFor(canonicalProfessionalId, localDayIso)
        val dailyConsentAccepted = gateState.isDailyConsentAcceptedFor(canonicalProfessionalId, localDayIso)

        _uiState.update {
            it.copy(
                isPaired = true,
                serverBaseUrl = pairedCredentials.serverBaseUrl,
                deviceName = pairedCredentials.deviceName,
                professionalId = pairedCredentials.professionalId,
                statusBannerEs = "Perfil médico vinculado: ${doctorProfile.formattedHeadline()}.",
                autoPairingTokenExpired = false,
                pairingInProgress = false,
                lastSearchQuery = "",
                directLoginMfaPending = false,
                pairedDoctorName = doctorProfile.displayName,
                doctorProfile = doctorProfile,
                uiPreferences = doctorProfile.uiPreferences,
                biometricUnlockedToday = biometricUnlocked,
                dailyConsentAcceptedToday = dailyConsentAccepted,
                dailyConsentAcceptedAtEpochMs =
                    if (dailyConsentAccepted) gateState.dailyConsentAcceptedAtEpochMs else 0L,
                showBiometricGateOverlay = false,
                showDailyConsentOverlay = false,
                directLoginError = null,
                patientSearchResults = emptyList(),
                recentPatients = patientCache.listAvailableForQuickPick(),
                isWorking = false,
            )
        }
        // The haptic pulse, live link and vault drain run only after the paired state is
        // published.
        hardwareMonitor.triggerPocketHapticPulse(true)
        startCompanionLiveLink(appCtx, pairedCredentials)
        drainAllPendingVaultEncountersNow(appCtx, pairedCredentials)
        // True means the credentials and profile were saved and the UI shows the device as paired.
        return true
    }

    /*
     * Runs the companion recorder's sign-in, device pairing and session revocation as one process-wide
     * singleton. Each public entry point first initializes the shared stores from a Context, writes an
     * immediate status into the shared UI state, and then launches the network work on a background
     * scope. Direct login has two steps: the MFA step reads the pending object kept in
     * pendingDirectLoginMfa, and starting a new password step, cancelling or revoking clears it first.
     * Revocation stops any active recording, closes the event stream, wipes local stores and restarts
     * auto-pairing.
     */
    // --- Orquestadores Expuestos ---

    fun startDirectLoginPasswordStep(
        context: Context,
        serverBaseUrl: String,
        email: String,
        password: String,
    ) {
        ensureInitialized(context)
        // clearSecrets runs on any earlier attempt before the reference is dropped, so a restarted
        // login can never resume an older MFA challenge.
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        // Blank input falls back to the default, so "  " trims to "" and becomes
        // DEFAULT_SERVER_BASE_URL.
        val cleanServer = serverBaseUrl.trim().ifBlank { CompanionApiClient.DEFAULT_SERVER_BASE_URL }
        // The state is updated before the launch so the screen shows progress at once, and a
        // leftover MFA prompt is hidden.
        _uiState.update {
            it.copy(
                serverBaseUrl = cleanServer,
                directLoginMfaPending = false,
                directLoginInProgress = true,
                statusBannerEs = "Verificando credenciales con Medivela...",
            )
        }
        scope.launch { runDirectLoginPasswordStep(cleanServer, email, password) }
    }

    fun submitDirectLoginMfaStep(context: Context, mfaOrRecoveryCode: String) {
        ensureInitialized(context)
        // Only the application context is passed into the coroutine, so the work does not hold on
        // to the caller's Context.
        val appCtx = context.applicationContext
        // The volatile field is read once into a local, so the launched coroutine keeps the same
        // object even if a cancel sets the field to null in the meantime.
        val pending = pendingDirectLoginMfa
        // Null means no password step is waiting or it was cancelled or revoked, so the user is
        // sent back to re-enter the password.
        if (pending == null) {
            _uiState.update {
                it.copy(
                    statusBannerEs = "La sesión de verificación expiró. Ingrese nuevamente su contraseña.",
                    directLoginInProgress = false,
                    directLoginMfaPending = false,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                directLoginInProgress = true,
                statusBannerEs = "Validando código y vinculando su teléfono...",
            )
        }
        scope.launch {
            SubmitDirectLoginMfaStep.run(pending, mfaOrRecoveryCode, appCtx)
        }
    }

    fun cancelDirectLoginMfaStep() {
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        _uiState.update {
            it.copy(directLoginMfaPending = false, directLoginInProgress = false, statusBannerEs = null)
        }
    }

    /**
     * Fire-and-forget: the caller supplies the credentials and gets no result back.
     */
    internal fun drainAllPendingVaultEncountersNow(appCtx: Context, creds: CompanionCredentials) {
        scope.launch { drainAllPendingVaultEncountersNow(creds, appCtx) }
    }

    fun pairDevice(
        context: Context,
        serverBaseUrl: String,
        pinOrQr: String,
        deviceName: String,
    ) {
        ensureInitialized(context)
        val appContextPair = context.applicationContext
        val cleanServer = serverBaseUrl.trim().ifBlank { CompanionApiClient.DEFAULT_SERVER_BASE_URL }
        _uiState.update {
            it.copy(serverBaseUrl = cleanServer, isWorking = true, statusBannerEs = "Vinculando con su Estación Clínica Digital...")
        }

        scope.launch {
            pairDevice(cleanServer, pinOrQr, appContextPair)
        }
    }

    fun completeQrAuthWithBiometric(context: Context, rawQrPayload: String) {
        ensureInitialized(context)
        val appContextQr = context.applicationContext
        // An unparseable payload yields null, and a parsed payload with a blank token is rejected
        // the same way.
        val qrData = CompanionCredentialStore.tryParseQrPayload(rawQrPayload)
        val qrToken = qrData?.qrToken
        if (qrData == null || qrToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(statusBannerEs = "El código QR escaneado no pertenece a Medivela.", isWorking = false)
            }
            return
        }

        // Detectamos si es login remoto o vinculación inicial de dispositivo nuevo
        val currentQrAuthMode = qrData.qrAuthMode
        // A base URL carried in the QR wins over the one already in the UI state, and if both are
        // blank the default is used.
        val cleanBaseUrl = (qrData.baseUrl ?: _uiState.value.serverBaseUrl).trim()
            .ifBlank { CompanionApiClient.DEFAULT_SERVER_BASE_URL }
        // Login mode needs credentials already stored on the phone, and it records today's
        // biometric unlock and consent before launching the request.
        if (currentQrAuthMode == "login") {
            val creds = credStore.load()
            if (creds == null) {
                _uiState.update {
                    it.copy(
                        statusBannerEs =
                            "Primero ingrese con su correo y contraseña en su computadora para vincular este teléfono.",
                        isWorking = false,
                    )
                }
                return
            }
            recordBiometricUnlockToday(appContextQr)
            recordDailyConsentToday(appContextQr)
            _uiState.update {
                it.copy(isWorking = true, statusBannerEs = "Autorizando inicio de sesión en su computadora...")
            }
            scope.launch {
                qrAuthBiometricUpdate(creds, qrData, appContextQr)
            }
            return
        }

        // Bind mode needs no stored credentials and records no biometric or consent here, but it
        // takes its server URL from the QR.
        if (currentQrAuthMode == "bind") {
            _uiState.update {
                it.copy(
                    serverBaseUrl = cleanBaseUrl,
                    isWorking = true,
                    statusBannerEs = "Vinculando cuenta y autorizando su Estación por 30 días...",
                )
            }
            scope.launch {
                completeQrAuthWithBiometric(cleanBaseUrl, qrData, appContextQr)
            }
            return
        }

        // Any other mode, including a missing one, falls through to ordinary pairing with the raw
        // payload passed as the PIN argument.
        recordBiometricUnlockToday(appContextQr)
        recordDailyConsentToday(appContextQr)
        pairDevice(appContextQr, cleanBaseUrl, rawQrPayload, taggedDeviceName)
    }

    /**
     * This method does not call ensureInitialized, so three stores are checked with isInitialized
     * before they are cleared. The order is: seal the recording, then cut the network, then wipe
     * local state.
     */
    internal fun forceRevokeAndLockSession(appCtx: Context, reasonBannerEs: String) {
        val activeId = _uiState.value.activeLocalEncounterKey
        // This branch runs only when an encounter is active. Capture and transcription are stopped
        // before the checkpoint is sealed as "revoked_sealed", so the seal comes after the last
        // flush.
        if (!activeId.isNullOrBlank()) {
            audioManager.stopAndFlush()
            liveTranscriber.stopSession(emitFinalSegment = true)
            vault.sealCheckpointNow(activeId, newStatus = "revoked_sealed")
            tickerJob?.cancel()
            EncounterRecordingForegroundService.stopServiceCompat(appCtx)
        }
        // The reconnect job is cancelled before the stream, so a pending reconnect cannot replace
        // the source that is being closed.
        sseReconnectJob?.cancel()
        sseSource?.cancel()
        sseSource = null
        autoPairPollJob?.cancel()
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        credStore.clear()
        if (::profileStore.isInitialized) profileStore.clear()
        if (::dailyGateStore.isInitialized) dailyGateStore.clear()
        if (::patientCache.isInitialized) patientCache.clear()
        // A fresh consent activation phrase is generated so the one shown before revocation is not
        // carried over.
        val wordsAfterRevoke = CompanionWordTokenGenerator.generate()
        // Every session, patient and live-audio field goes back to its empty value. The vault
        // manifests are listed after sealing, so an encounter sealed above still shows on the
        // device.
        _uiState.update {
            it.copy(
                isPaired = false,
                wordToken = wordsAfterRevoke,
                directLoginMfaPending = false,
                pairedDoctorName = "",
                directLoginInProgress = false,
                dailyConsentAcceptedToday = false,
                activeLocalEncounterKey = null,
                encounterPausedSurviveOffline = false,
                elapsedSeconds = 0L,
                pairingInProgress = false,
                activePatientIdentifier = null,
                patientEncountersQueuesPending = emptyList(),
                patientSearchResults = emptyList(),
                activeDisplayEncounterLabel = null,
                doctorSpecialtyDisplayEs = null,
                syncState = VaultSyncState.IDLE,
                patientsPageTotalHint = 0L,
                voiceWaveformBars = VoiceVisualFrame.SILENT.bars,
                liveEstimatedPeakDbfs = 0.0f,
                liveMandilNoiseAssessment = false,
                livePartialTranscript = "",
                clinicalGateActive = false,
                stethoscopeTargetReachable = false,
                vaultHistory = vault.listAllManifests(),
                statusBannerEs = reasonBannerEs,
                isWorking = false,
            )
        }
        // Auto-pairing is restarted last, after credentials and stores are cleared, so the loop
        // starts from the wiped state.
        startOrRefreshAutoPairingLoop(appCtx, false)
    }

    /*
     * Coordinates the phone's companion session with a gateway for a clinical recorder: unpairing,
     * daily biometric and consent gates, and MFA approvals for web logins. All methods share one UI
     * state flow, `_uiState`, and read its vault sync state to refuse or shorten work while a
     * recording is active. Credentials come from `credStore`, and network calls run on the object's
     * own IO scope, so public methods return before their results land in the state. Except for
     * `unpairLocalDevice`, each public method calls `ensureInitialized(context)` before touching any
     * store. Server answers of 401, 403 or `mobile_session_invalid` lead to
     * `forceRevokeAndLockSession`.
     */
    /**
     * Olvida el vínculo de **este teléfono**: detiene el canal SSE y el emparejamiento automático, borra
     * credenciales, perfil, registro diario y caché de pacientes, y genera una nueva palabra de vinculación.
     * No procede mientras haya una grabación en curso. Con [context], reinicia el emparejamiento automático.
     */
    fun unpairLocalDevice(context: Context? = null) {
        // These three vault states count as a recording in progress. In any of them the method
        // only sets a banner and returns, leaving credentials and stores untouched.
        if (_uiState.value.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            _uiState.value.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            _uiState.value.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        ) {
            _uiState.update {
                it.copy(
                    statusBannerEs =
                        "Finalice la grabación en curso antes de desvincular el teléfono.",
                )
            }
            return
        }
        // The reconnect job is cancelled before the source, so no scheduled reconnect is left
        // running once the source is dropped.
        sseReconnectJob?.cancel()
        sseSource?.cancel()
        sseSource = null
        autoPairPollJob?.cancel()
        // Secrets are cleared inside the pending object before the reference is dropped, so the
        // object does not keep them after it leaves this field.
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        credStore.clear()
        // `isInitialized` guards let unpairing run even when these stores were never assigned, as
        // when it is called before `ensureInitialized`. Unassigned stores are skipped.
        if (::profileStore.isInitialized) profileStore.clear()
        if (::dailyGateStore.isInitialized) dailyGateStore.clear()
        if (::patientCache.isInitialized) patientCache.clear()
        // A fresh word token replaces the old one, so the next pairing never reuses the word of
        // the link just removed.
        val nextWord = CompanionWordTokenGenerator.generate()
        // Every session, consent and cache field goes back to its unpaired value in one atomic
        // update, so observers never see a half-cleared state. The banner tells the user why.
        _uiState.update { current ->
            current.copy(
                isPaired = false,
                wordToken = nextWord,
                wordTokenFetchInProgress = false,
                bearerTokenReceived = false,
                wordTokenFetchFailureCode = "",
                serverPairingEpochValid = false,
                professionalId = "",
                directLoginInProgress = false,
                directLoginError = null,
                biometricUnlockedToday = false,
                dailyConsentAcceptedToday = false,
                dailyConsentAcceptedAtEpochMs = 0L,
                consentFailureCode = null,
                iggCanonicalDelta = emptyList(),
                recentPatients = emptyList(),
                pairedDoctorName = null,
                statusBannerEs =
                    "Canal móvil desvinculado. Vincule su cuenta para volver a utilizar Mandil.",
            )
        }
        // Only with a context is auto-pairing restarted. The application context is passed so no
        // activity is held by the loop.
        context?.let { startOrRefreshAutoPairingLoop(it.applicationContext, false) }
    }

    /**
     * Sincroniza desde disco el desbloqueo biométrico y el consentimiento del día para el `professionalId`
     * actual. Sin credenciales, revoca y bloquea la sesión; durante una grabación sólo refresca el reto MFA.
     */
    fun refreshDailyGateState(context: Context) {
        // Initialization comes first because the stores read below are `lateinit`.
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val st = _uiState.value
        val cred = credStore.load()
        // Missing credentials mean no valid pairing, so the session is revoked and locked instead
        // of reading the daily gate.
        if (cred == null) {
            forceRevokeAndLockSession(
                appCtx = appCtx,
                reasonBannerEs = "Vincule su cuenta de Ciensalud PRO para habilitar Mandil.",
            )
            return
        }
        // Uses the same three recording states as the unpair guard.
        val recordingInProgress = st.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            st.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            st.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        // The MFA refresh runs before the recording check, so a pending challenge is still fetched
        // while recording. Only the gate flags are frozen then.
        refreshPendingMfaChallenge(appCtx)
        if (recordingInProgress) {
            return
        }
        // Both flags are looked up under the pair (current professionalId, today's local date).
        val dayIso = dailyGateStore.currentLocalDateIso()
        val gateRecord = dailyGateStore.load()
        val proId = cred.professionalId
        val bioMarked = gateRecord.isBiometricUnlockedFor(proId, dayIso)
        val consented = gateRecord.isDailyConsentAcceptedFor(proId, dayIso)
        // The consent timestamp is published only when consent holds for today. Otherwise it is
        // 0L, so no earlier day's time is shown.
        _uiState.update { current ->
            current.copy(
                isPaired = true,
                professionalId = proId,
                biometricUnlockedToday = bioMarked,
                dailyConsentAcceptedToday = consented,
                dailyConsentAcceptedAtEpochMs =
                    if (consented) gateRecord.dailyConsentAcceptedAtEpochMs else 0L,
            )
        }
    }

    /**
     * Refresca el reto MFA pendiente con las credenciales actuales.
     */
    fun refreshPendingMfaChallenge(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // With no credentials the method returns without touching the state. No fetch flag is set
        // and no failure is recorded.
        val cred = credStore.load() ?: return
        scope.launch { refreshPendingMfaChallenge(cred, appCtx) }
    }

    /**
     * Aprueba un reto activo sólo tras prompt de huella en el teléfono.
     */
    fun approveMfaChallengeWithBiometric(context: Context, challengeId: String, selectedNumber: Int? = null) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val cred = credStore.load() ?: return
        // The in-progress flag is set at once, before the coroutine starts, so the UI reflects the
        // tap right away. Paths below that do not revoke the session reset it.
        _uiState.update {
            it.copy(
                mfaApprovalSubmitInProgress = true,
                pendingMfaChallengeFailureCode = null,
            )
        }
        // MainActivity shows the fingerprint prompt before calling, so the approval goes straight
        // to the server.
        scope.launch { mfaBiometricApprovalUpdate(cred, challengeId, selectedNumber, appCtx) }
    }

    /**
     * Deniega un reto MFA pendiente.
     */
    fun denyMfaChallenge(context: Context, challengeId: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val cred = credStore.load()
        // The notification is cancelled first, so the alert disappears even if credentials are
        // missing.
        cancelMfaSecurityNotification(appCtx)
        _uiState.update {
            it.copy(
                pendingMfaChallenge = null,
                mfaApprovalSubmitInProgress = false,
                pendingMfaChallengeFailureCode = null,
                statusBannerEs = "Intento de ingreso bloqueado por seguridad.",
            )
        }
        // Local state is cleared before this check. Without credentials the denial stays local and
        // the server is not told.
        if (cred == null) return
        scope.launch {
            // Fire-and-forget: the call's result is not read, so the UI already shows the attempt
            // as blocked whatever the server answers.
            denyMfaChallenge(
                creds = cred,
                challengeId = challengeId,
            )
        }
    }

    /**
     * Muestra una notificación local de seguridad de prioridad alta y, fuera de una grabación, un pulso
     * háptico para alertar al profesional.
     */
    internal fun notifyMfaChallengeOnDevice(appCtx: Context, challenge: MandilMfaChallenge) {
        // `runCatching` swallows any exception from the haptic or notification calls. `return`
        // inside this inline lambda exits the whole function.
        runCatching {
            // The pulse is skipped only while recording or in survival vault mode. In
            // `PAUSED_VAULT_SEALED` it still fires.
            if (_uiState.value.syncState != VaultSyncState.RECORDING_LOCAL_VAULT && _uiState.value.syncState != VaultSyncState.SURVIVAL_VAULT_ONLY) {
                hardwareMonitor.triggerPocketHapticPulse(doublePulse = false)
            }

            val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

            // Creating a channel with an existing id does not duplicate it on Android, so calling
            // this on every challenge is harmless.
            val channel = NotificationChannel(
                MFA_SECURITY_CHANNEL_ID,
                "Confirmación MFA · Ciensalud PRO",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Solicitudes de confirmación biométrica para ingresar en la Estación Clínica Digital"
            }
            notificationManager.createNotificationChannel(channel)

            // PendingIntent hacia la actividad principal
            val intent = Intent(appCtx, MainActivity::class.java).apply {
                // Opens `MainActivity` from outside an activity context. `CLEAR_TOP` with
                // `SINGLE_TOP` reuses a running instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // With a fixed request code and `FLAG_UPDATE_CURRENT`, every challenge reuses one
            // PendingIntent and updates it. `FLAG_IMMUTABLE` keeps the receiver from changing it.
            val pendingIntent = android.app.PendingIntent.getActivity(
                appCtx,
                9413, // ID de request constante
                intent,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(appCtx, MFA_SECURITY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ciensalud)
                .setContentTitle("Confirmar acceso a Ciensalud PRO")
                .setContentText("Toca para seleccionar el número de seguridad (${challenge.browserHint}) y confirmar con tu huella.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // The fixed id 9412 makes a newer challenge replace the earlier notification.
            // `cancelMfaSecurityNotification` removes it by the same id.
            notificationManager.notify(MFA_SECURITY_NOTIFICATION_ID, notification) // ID constante de la notificación MFA
        }
    }

    /**
     * Cancela la notificación local de alerta de seguridad MFA.
     */
    internal fun cancelMfaSecurityNotification(appCtx: Context) {
        runCatching {
            val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Uses the same fixed id as `notifyMfaChallengeOnDevice`, so it removes only that one
            // notification.
            notificationManager.cancel(MFA_SECURITY_NOTIFICATION_ID)
        }
    }

    /**
     * Registra el desbloqueo por huella de hoy para el profesional vinculado.
     */
    fun recordBiometricUnlockToday(context: Context) {
        ensureInitialized(context)
        val cred = credStore.load()
        // `orEmpty` turns missing credentials into "", which the blank check then rejects.
        val proId = cred?.professionalId.orEmpty()
        if (proId.isBlank()) {
            return
        }
        // The store returns the updated record, so consent is read from it and no second load is
        // needed.
        val updated = dailyGateStore.recordBiometricUnlock(proId)
        val dayIso = dailyGateStore.currentLocalDateIso()
        val consented = updated.isDailyConsentAcceptedFor(proId, dayIso)
        // Biometric unlock is set to true outright. Consent and its timestamp follow today's
        // record, and the error banner is cleared.
        _uiState.update { current ->
            current.copy(
                biometricUnlockedToday = true,
                dailyConsentAcceptedToday = consented,
                dailyConsentAcceptedAtEpochMs =
                    if (consented) updated.dailyConsentAcceptedAtEpochMs else 0L,
                statusBannerEs = null,
            )
        }
    }

    /*
     * Coordinates the doctor's profile, daily consent and shared UI state. Each public entry point
     * calls ensureInitialized before it reads the three lateinit stores. Profile edits follow one
     * pattern: build an updated copy, save it optimistically along with a pending JSON patch, update
     * the state flow, then call syncDoctorProfileNow. That sync runs on an IO coroutine: it fetches
     * the server profile and applies it through applySyncedDoctorProfile. It then pushes any pending
     * patch, and on failure it re-marks the patch as pending. Consultation mode changes are refused
     * while the vault sync state shows a recording in progress.
     */
    fun recordDailyConsentToday(context: Context) {
        ensureInitialized(context)
        // A missing credential record or a null id becomes an empty string, so the blank check
        // below makes the whole call a silent no-op until a professional is known.
        val professionalId = credStore.load()?.professionalId.orEmpty()
        if (professionalId.isBlank()) return
        val record = dailyGateStore.recordDailyConsentAccepted(professionalId)
        // Accepting consent also marks biometric unlock as passed for today and clears any
        // operational notice.
        _uiState.update {
            it.copy(
                biometricUnlockedToday = true,
                dailyConsentAcceptedToday = true,
                dailyConsentAcceptedAtEpochMs = record.dailyConsentAcceptedAtEpochMs,
                statusBannerEs = null,
            )
        }
    }

    /**
     * Must not block the Main thread (I/O offloaded to [scope]).
     */
    fun syncDoctorProfileNow(context: Context, credsOverride: CompanionCredentials? = null) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The override lets callers that just loaded credentials reuse them; with neither an
        // override nor stored credentials, the method returns before setting the loading flag.
        val creds = credsOverride ?: credStore.load() ?: return
        // The flag is set on the caller's thread before launching, so the UI shows loading right
        // away.
        _uiState.update { it.copy(doctorProfileLoading = true) }
        scope.launch { syncDoctorProfileNow(creds, appCtx) }
    }

    /**
     * JSONException can escape from building the patch, including from toPatchJson.
     */
    @Throws(JSONException::class)
    fun updateUiPreferences(context: Context, transform: (UiPreferencesContract) -> UiPreferencesContract) {
        ensureInitialized(context)
        val state = _uiState.value
        val next = transform(state.uiPreferences)
        val creds = credStore.load()
        val profile = state.doctorProfile
        // Without credentials or a loaded profile, the new preferences live only in memory state
        // and are neither persisted nor synced.
        if (creds != null && profile != null) {
            val updated = profile.copy(
                professionalId = creds.professionalId,
                uiPreferences = next,
            )
            val patch = JSONObject().apply {
                put("ui_preferences", next.toPatchJson())
            }
            profileStore.saveOptimisticWithPendingPatch(updated, patch)
            _uiState.update {
                it.copy(
                    doctorProfile = updated,
                    uiPreferences = next,
                    doctorProfileAwaitingSync = true,
                )
            }
            // The credentials loaded here are passed on, so the sync does not read the store
            // again.
            syncDoctorProfileNow(context, creds)
            return
        }
        _uiState.update { it.copy(uiPreferences = next) }
    }

    fun selectActivePracticeLocation(context: Context, locationId: String) {
        ensureInitialized(context)
        val creds = credStore.load() ?: return
        val profile = _uiState.value.doctorProfile ?: return
        // An unknown locationId makes the call a no-op, with no notice shown.
        val loc = profile.practiceLocations.firstOrNull { it.locationId == locationId } ?: return
        val next = profile.copy(
            professionalId = creds.professionalId,
            institutionSystem = loc.institutionSystem,
            unicodigo = loc.unicodigo,
            center = loc.center.ifBlank { loc.displayTitle() },
            serviceUnit = loc.serviceUnit,
            dpaProvin = loc.dpaProvin,
            dpaCanton = loc.dpaCanton,
            dpaParroq = loc.dpaParroq,
            city = loc.city,
            altitudeM = loc.altitudeM,
            activeLocationId = loc.locationId,
        )
        // Only the id goes to the server; the location fields copied above exist just for the
        // optimistic local profile.
        val patch = JSONObject().apply {
            put("active_location_id", loc.locationId)
        }
        profileStore.saveOptimisticWithPendingPatch(next, patch)
        _uiState.update {
            it.copy(
                doctorProfile = next,
                doctorProfileAwaitingSync = true,
                statusBannerEs = "Sede activa actualizada: ${loc.displayTitle()}.",
            )
        }
        syncDoctorProfileNow(context, creds)
    }

    /**
     * An empty avatarDataUrl acts as removal: it is saved and patched the same way, and only the
     * notice text differs.
     */
    fun updateDoctorAvatarDataUrl(context: Context, avatarDataUrl: String) {
        ensureInitialized(context)
        val creds = credStore.load() ?: return
        val current = _uiState.value.doctorProfile ?: return
        val updated = current.copy(
            professionalId = creds.professionalId,
            avatarDataUrl = avatarDataUrl,
        )
        profileStore.saveOptimisticWithPendingPatch(
            updated,
            JSONObject().apply { put("avatar_data_url", avatarDataUrl) },
        )
        _uiState.update {
            it.copy(
                doctorProfile = updated,
                doctorProfileAwaitingSync = true,
                statusBannerEs = if (avatarDataUrl.isBlank()) {
                    "Foto profesional eliminada · sincronizando con Ciensalud PRO..."
                } else {
                    "Foto profesional actualizada · sincronizando con Ciensalud PRO..."
                },
            )
        }
        syncDoctorProfileNow(context, creds)
    }

    internal fun applySyncedDoctorProfile(
        appCtx: Context,
        creds: CompanionCredentials,
        profile: DoctorProfileSummary,
    ) {
        // A conflict needs both ids non-blank and different; for example, credentials "A" with
        // profile "B" revoke the session and return before anything is saved, while a blank on
        // either side is accepted.
        if (creds.professionalId.isNotBlank() &&
            profile.professionalId.isNotBlank() &&
            creds.professionalId != profile.professionalId
        ) {
            forceRevokeAndLockSession(appCtx, "Conflicto de perfil detectado; vuelva a vincular su cuenta.")
            return
        }
        // For example, credentials "A" with a profile id "" give "A", so the saved profile always
        // carries the best known id.
        val professionalId = profile.professionalId.ifBlank { creds.professionalId }
        val synced = profile.copy(professionalId = professionalId)
        profileStore.saveSynced(synced)
        // Credentials that were stored before the id was known are backfilled from the server
        // profile.
        if (creds.professionalId.isBlank() && professionalId.isNotBlank()) {
            credStore.save(creds.copy(professionalId = professionalId))
        }
        // The gates are checked against today's local ISO date and this professional, so a record
        // from another day or another professional does not count as passed.
        val isoDay = dailyGateStore.currentLocalDateIso()
        val rec = dailyGateStore.load()
        _uiState.update {
            // While a recording is active the daily gates count as passed.
            val recordingActive = it.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                it.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
                it.syncState == VaultSyncState.PAUSED_VAULT_SEALED
            it.copy(
                professionalId = professionalId,
                pairedDoctorName = synced.displayName,
                doctorProfile = synced,
                uiPreferences = synced.uiPreferences,
                biometricUnlockedToday = recordingActive || rec.isBiometricUnlockedFor(professionalId, isoDay),
                dailyConsentAcceptedToday = recordingActive || rec.isDailyConsentAcceptedFor(professionalId, isoDay),
                dailyConsentAcceptedAtEpochMs = rec.dailyConsentAcceptedAtEpochMs,
                doctorProfileLoading = false,
                doctorProfileAwaitingSync = false,
            )
        }
    }

    fun setConsultationMode(mode: ConsultationMode) {
        // These are the same three recording states that bypass the daily gates; switching mode
        // mid-recording is ignored.
        if (_uiState.value.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            _uiState.value.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            _uiState.value.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        ) {
            return
        }
        _uiState.update {
            // Speakers and the mic enrollment draft are cleared because they belong to the
            // previous mode.
            it.copy(
                consultationMode = mode,
                drawerSpeakers = emptyList(),
                drawerMicEnrollmentDraft = "",
                statusBannerEs = null,
            )
        }
    }

    /*
     * Runs the recorder's shared runtime as a singleton: patient search and linking, offline
     * contingency linking, pocket-shield flags, audio input selection and hardware assurance sampling.
     * Every change goes into one shared UI state through copy-and-update. Actions that read the stores
     * or managers call ensureInitialized with a context first. A search marks itself in progress and
     * hands the trimmed query to background work on the IO scope. Hardware refresh samples an
     * assurance report and enforces policy on it only while recording.
     */
    // ══════════════════════════════════════════════════════════════════════════
    // PUBLIC ACTIONS
    // ══════════════════════════════════════════════════════════════════════════

    fun searchPatients(context: Context, rawQuery: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // Without stored credentials no search runs; the session is revoked and locked with a
        // message asking the user to link the account.
        val creds = credStore.load() ?: run {
            forceRevokeAndLockSession(appCtx, "Vincule su cuenta de Ciensalud PRO antes de buscar pacientes.")
            return
        }
        val query = rawQuery.trim()
        // A blank query such as "   " trims to empty, so the query and results are cleared and
        // quick picks are reloaded from the cache instead of searching.
        if (query.isBlank()) {
            _uiState.update {
                it.copy(lastSearchQuery = "", patientSearchResults = emptyList(), recentPatients = patientCache.listAvailableForQuickPick())
            }
            return
        }
        // The trimmed query and the in-progress flag are set before launching, so the UI reflects
        // the search while it runs.
        _uiState.update {
            it.copy(isSearchingPatient = true, lastSearchQuery = query)
        }
        // The coroutine receives the application context rather than the caller's context, along
        // with the credentials already loaded.
        scope.launch {
            searchPatients(creds, query, appCtx)
        }
    }

    fun linkPatient(context: Context, card: PatientSummaryCardData) {
        ensureInitialized(context)
        // The card is remembered before the update, so listAvailableForQuickPick is read after the
        // cache already holds it.
        patientCache.remember(card)
        _uiState.update {
            it.copy(
                consultationMode = ConsultationMode.WITH_PATIENT,
                linkedPatient = card,
                patientSearchResults = emptyList(),
                recentPatients = patientCache.listAvailableForQuickPick(),
                lastSearchQuery = ""
            )
        }
    }

    /** Contingencia offline: vincula un paciente local construido a partir del texto ingresado. */
    fun quickLinkContingencyPatient(context: Context, rawQuery: String) {
        ensureInitialized(context)
        val q = rawQuery.trim()
        if (q.isBlank()) return
        val digits = buildString {
            for (ch in q) if (ch.isDigit()) append(ch)
        }
        // Numeric-shaped means at least six digits and nothing but digits once hyphens are
        // removed. "0912-345678" has 10 digits and 10 characters without the hyphen, so it
        // qualifies; "Ana Pérez" does not.
        val isNumericShaped = digits.length >= 6 && digits.length == q.replace("-", "").length
        // Non-numeric input gets "PAC-" plus the current milliseconds modulo 100000, a value from
        // 0 to 99999, e.g. "PAC-12345".
        val localPublicId = if (isNumericShaped) q else "PAC-${System.currentTimeMillis() % 100_000}"
        val display = if (isNumericShaped) "Paciente $q" else q
        // Only letters and digits follow the prefix: "0912-345678" becomes "local_0912345678" and
        // "PAC-12345" becomes "local_PAC12345".
        val cid = "local_" + localPublicId.filter(Char::isLetterOrDigit)
        val tag = if (isNumericShaped) "Identificación" else "Contingencia local"
        linkPatient(
            context,
            PatientSummaryCardData(
                patientId = cid,
                identifier = localPublicId,
                name = display,
                documentTypeLabel = tag,
                demographicsLine = "Vinculado localmente · se reconcilia al conectar con Ciensalud PRO"
            )
        )
    }

    fun unlinkPatient() {
        // Only unlink while no recording or sealed pause is in progress.
        val idle = _uiState.value.syncState != VaultSyncState.RECORDING_LOCAL_VAULT &&
            _uiState.value.syncState != VaultSyncState.SURVIVAL_VAULT_ONLY &&
            _uiState.value.syncState != VaultSyncState.PAUSED_VAULT_SEALED
        // While recording or paused, the call returns silently and leaves the state as it was.
        if (!idle) return
        _uiState.update {
            it.copy(
                linkedPatient = null,
                patientSearchResults = emptyList(),
                lastSearchQuery = ""
            )
        }
    }

    fun setPocketModeEnabled(enabled: Boolean) {
        _uiState.update { current ->
            val engaged = current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY
            val sensorLock = enabled && engaged && current.inCoatPocket
            // Disabling pocket mode also clears the manual lock and makes inCoatPocket false. When
            // enabling, inCoatPocket stays true only if it was already true during recording, or
            // if the manual lock is on.
            val nextManualLock = if (!enabled) false else current.manualPocketLock
            current.copy(
                pocketModeEnabled = enabled,
                manualPocketLock = nextManualLock,
                pocketShieldLocked = enabled && (sensorLock || nextManualLock)
            )
        }
    }

    fun setManualPocketShield(locked: Boolean) {
        _uiState.update { current ->
            val engaged = current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY
            val sensorLock = current.pocketModeEnabled && engaged && current.inCoatPocket
            // A manual lock forces inCoatPocket true even when pocket mode is off. Unlocking keeps
            // it true only if pocket mode is on, recording is engaged and it was already true.
            current.copy(
                manualPocketLock = locked,
                pocketShieldLocked = locked || sensorLock
            )
        }
    }

    fun setShowLiteralTranscripts(showLiteral: Boolean) {
        _uiState.update { it.copy(showLiteralTranscripts = showLiteral) }
    }

    fun selectAudioInputDevice(context: Context, selectionKey: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The selection is applied before the manager's properties are read, so the state shows
        // the new choice.
        audioManager.selectPreferredInput(selectionKey)
        _uiState.update {
            it.copy(
                bluetoothEnabled = isBluetoothEnabledSafe(appCtx),
                micSource = audioManager.activeMicSource,
                micInputDeviceName = audioManager.activeInputDeviceProductName,
                preferredAudioInputKey = audioManager.preferredSelectionKey,
                availableAudioInputs = audioManager.listInputCandidates()
            )
        }
    }

    fun refreshHardwareAssurance(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The preferred input is refreshed first, so the report and the state describe the current
        // device.
        audioManager.refreshPreferredInputDevice()
        val current = _uiState.value
        // A sealed pause counts as not recording here.
        val rec = when (current.syncState) {
            VaultSyncState.RECORDING_LOCAL_VAULT, VaultSyncState.SURVIVAL_VAULT_ONLY -> true
            else -> false
        }
        val codecHint = current.activeCodec
        val report = hardwareMonitor.sampleAssurance(rec, codecHint)
        _uiState.update {
            it.copy(
                bluetoothEnabled = isBluetoothEnabledSafe(appCtx),
                micSource = audioManager.activeMicSource,
                micInputDeviceName = audioManager.activeInputDeviceProductName,
                preferredAudioInputKey = audioManager.preferredSelectionKey,
                availableAudioInputs = audioManager.listInputCandidates(),
                assuranceReport = report
            )
        }
        // Policy runs only while recording, and only after the new report is stored in the state.
        if (rec) {
            enforceDynamicHardwarePolicy(appCtx, report)
        }
    }

    /*
     * Starts or resumes recording of a clinical encounter through gates on storage space, linked
     * account identity, the daily unlock and consent, and patient selection. Each failed gate writes a
     * notice into _uiState and returns. It then picks a local encounter key and opens it in the vault.
     * Live transcription starts before audio capture, and capture callbacks feed the vault, the
     * transcriber and the UI state. It publishes the resulting state in one update and launches
     * background sync or patient binding on its own scope.
     */
    /**
     * Checks storage, account identity and the daily unlock, then opens or resumes the encounter
     * in the vault and starts live transcription and audio capture.
     */
    fun startOrResumeRecording(
        context: Context,
        forceOfflineContingency: Boolean,
        offlinePatientIdentifier: String,
        offlinePatientNameHint: String,
    ) {
        // Comes before any lateinit collaborator is read in this method.
        ensureInitialized(context)
        // The application context is what the long-lived capture and transcription callbacks
        // capture and what the foreground service receives, so no short-lived Context is held by
        // them.
        val ctx = context.applicationContext
        val report = hardwareMonitor.sampleAssurance(true)
        // Exhausted storage stops everything before the vault, transcriber or microphone is
        // touched. The report is still published so the UI can show why.
        if (report.storage.level == StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL) {
            _uiState.update {
                it.copy(
                    assuranceReport = report,
                    statusBannerEs = "Espacio insuficiente (<30 MB). Libere consultas archivadas antes de iniciar.",
                )
            }
            return
        }
        // One snapshot drives every decision below, even if callbacks update _uiState while this
        // method runs.
        val current = _uiState.value
        // A resume needs both a non-blank active local key and a PAUSED_VAULT_SEALED sync state.
        // Resuming skips the daily unlock and patient checks and keeps the existing key and
        // elapsed time.
        val resumeOfflineEncounter =
            !current.activeLocalEncounterKey.isNullOrBlank() &&
                current.syncState == VaultSyncState.PAUSED_VAULT_SEALED

        val credentials = credStore.load()
        val profile = current.doctorProfile ?: profileStore.load()?.profile
        // Credential and profile mismatches lock the session. A blank profile professionalId is
        // not treated as a mismatch: an id of "" passes, while "A1" against credentials "B2"
        // fails.
        if (
            credentials == null ||
            !credentials.hasValidSignedFormat ||
            profile == null ||
            (profile.professionalId.isNotBlank() && profile.professionalId != credentials.professionalId)
        ) {
            forceRevokeAndLockSession(ctx, "Vincule su cuenta en Ciensalud PRO antes de utilizar Mandil.")
            return
        }
        if (!resumeOfflineEncounter && (!current.biometricUnlockedToday || !current.dailyConsentAcceptedToday)) {
            _uiState.update {
                it.copy(
                    statusBannerEs = "Complete primero el desbloqueo biométrico y el compromiso diario LOPDP.",
                )
            }
            return
        }
        val consultationMode = current.consultationMode
        val linked = current.linkedPatient
        // In with-patient mode a new encounter needs a linked patient or at least a typed name or
        // identifier.
        if (!resumeOfflineEncounter &&
            consultationMode == ConsultationMode.WITH_PATIENT &&
            linked == null &&
            offlinePatientNameHint.isBlank() &&
            offlinePatientIdentifier.isBlank()
        ) {
            _uiState.update {
                it.copy(
                    statusBannerEs = "Busca y vincula un paciente o selecciona «Sin paciente».",
                )
            }
            return
        }
        // A server encounter is reused only when its mode matches the current mode. In
        // with-patient mode its non-blank patientId must also equal the linked patient's. For
        // example, "with_patient" with "p1" against a linked "p2" gives null, and recording goes
        // offline. A forced contingency always gives null.
        val pointerAtStart = when {
            forceOfflineContingency -> null
            current.remoteActiveEncounter != null -> {
                val pa = current.remoteActiveEncounter
                when {
                    consultationMode == ConsultationMode.GENERAL_CONSULT && pa!!.mode == "general_consult" -> pa
                    consultationMode == ConsultationMode.WITH_PATIENT && pa!!.mode == "with_patient" &&
                        !pa.patientId.isNullOrBlank() && pa.patientId == linked?.patientId -> pa
                    else -> null
                }
            }
            else -> null
        }

        // A resume keeps its key. A server encounter id is used as-is unless the vault already has
        // a manifest for it; then the id gets a suffix of the clock in milliseconds mod 100000
        // (0–99999), e.g. a clock ending in 12345 yields "id_12345". Otherwise the key is
        // "offline_enc_" plus 18 hex characters of a dash-free random UUID.
        val localEncounterKey =
            if (resumeOfflineEncounter) {
                current.activeLocalEncounterKey!!
            } else if (pointerAtStart != null) {
                if (vault.getManifest(pointerAtStart.encounterId) == null) {
                    pointerAtStart.encounterId
                } else {
                    "${pointerAtStart.encounterId}_${System.currentTimeMillis() % 100_000}"
                }
            } else {
                "offline_enc_" + UUID.randomUUID().toString().replace("-", "").take(18)
            }
        // This is true whenever no server encounter was matched, which includes every resumed
        // encounter.
        val offlineOnly = pointerAtStart == null
        val patientName = when {
            consultationMode == ConsultationMode.GENERAL_CONSULT -> ""
            linked != null -> linked.name
            else -> offlinePatientNameHint.trim()
        }
        // The identifier falls back to the digits of the name only when there are at least six of
        // them. For example, "Ana 1712345678" gives "1712345678", while "Cama 12" gives "".
        val patientId = when {
            consultationMode == ConsultationMode.GENERAL_CONSULT -> ""
            linked != null -> linked.identifier
            else -> {
                val typedId = offlinePatientIdentifier.trim()
                when {
                    typedId.isNotBlank() -> typedId
                    else -> {
                        val digits = patientName.filter(Char::isDigit)
                        if (digits.length >= 6) digits else ""
                    }
                }
            }
        }
        // The first matching source wins: general consult, then linked name, then the server
        // badge, then typed name, then identifier, then the generic label.
        val badge = when {
            consultationMode == ConsultationMode.GENERAL_CONSULT -> "Sin paciente · Consulta general"
            linked != null -> linked.name
            pointerAtStart != null -> pointerAtStart.patientBadge
            patientName.isNotBlank() -> patientName
            patientId.isNotBlank() -> patientId
            else -> "Sin paciente · Consulta general"
        }
        // The storage report picks the codec for this encounter, and it is stored in both the
        // manifest and the UI state.
        val codec = report.storage.recommendedCodec

        val manifest = vault.openOrResumeEncounter(
            localEncounterKey = localEncounterKey,
            serverEncounterId = pointerAtStart?.encounterId,
            serverSessionId = pointerAtStart?.sessionId,
            professionalId = credentials.professionalId,
            patientBadge = badge,
            isOfflineAutonomous = offlineOnly,
            offlineMode = consultationMode.wireId,
            offlinePatientIdentifier = patientId,
            offlinePatientNameHint = patientName,
            initialCodec = codec,
        )
        // A resumed encounter continues its clock. The transcriber receives that offset in
        // milliseconds, so 90 seconds becomes 90000.
        val startElapsed = if (resumeOfflineEncounter) current.elapsedSeconds else 0L
        val contextualBias = ClinicalTranscriptProcessor.buildBiasingStringsForSession(
            linkedPatient = linked,
            context = ctx,
        )
        val patientMedHints = ClinicalTranscriptProcessor.extractPatientMedicationHints(linked)

        // Started before audio capture because onLiveAsrPcm16Le feeds PCM straight into this
        // session.
        liveTranscriber.startSession(
            consultationStartedAtMs = startElapsed * 1000L,
            biasingStrings = contextualBias,
            medicationHints = patientMedHints,
            onStreamPartial = { hyp ->
                _uiState.update { it.copy(livePartialTranscript = hyp) }
            },
            onUtterance = { segment, startOffsetMs, endOffsetMs ->
                vault.appendDeviceLiveTranscript(
                    localEncounterKey = manifest.localEncounterKey,
                    startMs = startOffsetMs.toLong(),
                    text = segment.cleanedText,
                    endMs = endOffsetMs.toLong(),
                    rawVerbatimText = segment.rawVerbatimText,
                    appliedCorrections = segment.appliedCorrections,
                    patientMedicationHints = patientMedHints,
                )
                refreshVaultLists(manifest.localEncounterKey)
            },
            onCapabilityNotice = { notice ->
                _uiState.update { it.copy(liveAsrStatusLabel = notice) }
            },
        )

        // Master PCM goes to the vault, VAD slices go to onVadSliceCaptured, telemetry goes to the
        // UI level meters, and live PCM goes to the transcriber.
        val audioStarted = audioManager.startCapture(
            onMasterPcmProcessed = { pcm, count ->
                vault.appendMasterPcm(manifest.localEncounterKey, pcm, count)
            },
            onUploadSliceReady = { slice ->
                // Each capture numbers its slices from 0 and times them from its own start, so a
                // resumed one follows the chunks already sealed and the elapsed time.
                val inEncounter = VadSpeechSlice(
                    slice.sequence + manifest.totalChunksSealed, slice.startMs + startElapsed * 1000L,
                    slice.durationMs, slice.pcmSamples, slice.averageDbfs, slice.endedOnPause,
                )
                onVadSliceCaptured(ctx, manifest.localEncounterKey, inEncounter)
            },
            onVoiceVisualFrame = { telemetry ->
                _uiState.update { state ->
                    state.copy(
                        liveRmsDbfs = telemetry.voiceDbfs,
                        voiceWaveformBars = telemetry.bars,
                        voiceLevel = telemetry.instantLevel,
                        isVoiceSpeaking = telemetry.isVoiceSpeaking,
                    )
                }
            },
            onLiveAsrPcm16Le = { pcm ->
                liveTranscriber.feedPcm16Le(pcm)
            },
            onError = { code ->
                _uiState.update {
                    it.copy(
                        statusBannerEs = "Alerta de micrófono ($code). Verifique permisos de audio.",
                    )
                }
            },
        )
        // If the microphone does not start, the transcriber session is stopped without discarding
        // pending audio. The method then returns before any recording state is published.
        if (!audioStarted) {
            liveTranscriber.stopSession(emitFinalSegment = true)
            return
        }

        // A battery tier flagged survivalVaultOnly records in SURVIVAL_VAULT_ONLY state rather
        // than RECORDING_LOCAL_VAULT.
        val syncState = if (report.battery.tier.survivalVaultOnly) {
            VaultSyncState.SURVIVAL_VAULT_ONLY
        } else {
            VaultSyncState.RECORDING_LOCAL_VAULT
        }
        // Stored transcripts are read back so that a resumed encounter shows earlier segments.
        // They are consolidated with the manifest's physical-exam markers to produce the display
        // list.
        val transcripts = vault.readLocalTranscripts(manifest.localEncounterKey)
        val displayTranscripts = ClinicalTranscriptConsolidator.consolidate(
            transcripts,
            isPhysicalExamCurrentlyActive = manifest.isPhysicalExamActive,
            activePhysicalExamIndex = manifest.physicalExamMarkers,
            activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
        )
        // All recording fields are published in a single update, so observers never see a partly
        // started encounter.
        _uiState.update {
            it.copy(
                activeLocalEncounterKey = manifest.localEncounterKey,
                syncState = syncState,
                elapsedSeconds = startElapsed,
                activeCodec = codec,
                // Pocket lock engages when the coat-pocket sensor fires in pocket mode, or when locked manually.
                pocketShieldLocked = (it.pocketModeEnabled && it.inCoatPocket) || it.manualPocketLock,
                assuranceReport = report,
                activeManifest = manifest,
                isPhysicalExamActive = manifest.isPhysicalExamActive,
                activePhysicalExamIndex = manifest.physicalExamMarkers,
                activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
                activeTranscripts = transcripts,
                consolidatedTranscripts = displayTranscripts,
                vaultHistory = vault.listAllManifests(),
                statusBannerEs = if (pointerAtStart != null) {
                    "Grabando en vivo con Ciensalud PRO ($badge)."
                } else {
                    "Grabando ($badge) · al abrir su Estación Clínica Digital continuará automáticamente."
                },
            )
        }
        hardwareMonitor.triggerPocketHapticPulse(doublePulse = false)
        // The foreground service and telemetry ticker start only after capture succeeded and the
        // state was published.
        EncounterRecordingForegroundService.startServiceCompat(ctx)
        startLiveTelemetryTicker(ctx)
        // A resumed encounter that already has a server id is synced in the background.
        if (resumeOfflineEncounter && !manifest.serverEncounterId.isNullOrBlank()) {
            scope.launch { StartOrResumeActivePointer.run(manifest, ctx) }
        }
        // A new offline encounter is bound in the background, unless the offline contingency was
        // forced.
        if (!resumeOfflineEncounter && pointerAtStart == null && !forceOfflineContingency) {
            scope.launch { StartOrResumeBindEncounter.run(consultationMode, linked, manifest, ctx) }
        }
    }

    /*
     * Drives an encounter recording session from the UI: pausing, finalizing, toggling physical-exam
     * phases, requesting a remote assistant consult, manual outbox sync and purging closed history.
     * Each public method first calls ensureInitialized, then does its local work on the caller's
     * thread: it stops or flushes audio and live transcription, seals or updates the vault, rereads
     * and consolidates transcripts, and publishes a single _uiState update. Network follow-ups run
     * afterwards on the background scope. Most actions depend on _uiState.activeLocalEncounterKey
     * being set, and finalizing clears it.
     */
    fun pauseRecording(context: Context) {
        ensureInitialized(context)
        // With no active encounter the method returns before touching audio, transcription or the
        // vault.
        val encounterKey = _uiState.value.activeLocalEncounterKey ?: return
        // The exam flag and marker index are captured now because the state update below resets
        // isPhysicalExamActive to false, while the background notification still needs the values
        // from before the pause.
        val physicalExamWasActive = _uiState.value.isPhysicalExamActive
        val examMarker = _uiState.value.activePhysicalExamIndex
        // Audio is flushed and the final transcript segment emitted before sealing, so the
        // checkpoint covers everything captured up to the pause.
        audioManager.stopAndFlush()
        liveTranscriber.stopSession(emitFinalSegment = true)
        val manifest = vault.sealCheckpointNow(localEncounterKey = encounterKey, newStatus = "paused")
        tickerJob?.cancel()
        // Transcripts are read after sealing so the UI shows the same segments the checkpoint
        // holds.
        val transcriptRaw = vault.readLocalTranscripts(localEncounterKey = encounterKey)
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            entries = transcriptRaw,
            isPhysicalExamCurrentlyActive = false,
        )
        // activeLocalEncounterKey and elapsedSeconds are left untouched, so the session stays
        // resumable. Finalizing is what clears them.
        _uiState.update {
            it.copy(
                syncState = VaultSyncState.PAUSED_VAULT_SEALED,
                activeManifest = manifest,
                voiceLevel = 0f,
                screenOffCaptureActive = false,
                livePartialTranscript = "",
                statusBannerEs = "Grabación en pausa · audio y transcripción resguardados.",
                statusMode = "En pausa",
                isPhysicalExamActive = false,
                activePhysicalExamStartedAtMs = null,
                activeTranscripts = transcriptRaw,
                consolidatedTranscripts = transcriptConsolidated,
                vaultHistory = vault.listAllManifests(),
            )
        }
        // The paused-exam notification is sent only when an exam was running and the sealed
        // manifest already has a server encounter id.
        if (physicalExamWasActive && manifest?.serverEncounterId != null) {
            scope.launch {
                sendPauseRecordingSignal(
                    manifest = manifest,
                    examIdxBeforePause = examMarker,
                )
            }
        }
        // Runs asynchronously and does not hold up the pause.
        postTelemetrySnapshotAsync(context.applicationContext)
    }

    fun finalizeRecording(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val encounterKey = _uiState.value.activeLocalEncounterKey ?: return
        audioManager.stopAndFlush()
        liveTranscriber.stopSession(emitFinalSegment = true)
        val manifest = vault.sealCheckpointNow(localEncounterKey = encounterKey, newStatus = "finalized")
        tickerJob?.cancel()
        // Worked example: a manifest with 3 pending chunks gives PENDING_UPLOAD_RETRY, while 0
        // pending chunks or a null manifest gives SYNCED_RETAINED_IN_VAULT.
        val nextState = if ((manifest?.pendingChunksCount ?: 0) > 0) {
            VaultSyncState.PENDING_UPLOAD_RETRY
        } else {
            VaultSyncState.SYNCED_RETAINED_IN_VAULT
        }
        val transcriptFinal = vault.readLocalTranscripts(localEncounterKey = encounterKey)
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            entries = transcriptFinal,
            isPhysicalExamCurrentlyActive = false,
        )
        // Clearing activeLocalEncounterKey makes later pause or toggle calls return early.
        // lastCompletedEncounterKey keeps the key available for a later remote consult.
        _uiState.update {
            it.copy(
                activeLocalEncounterKey = null,
                syncState = nextState,
                elapsedSeconds = 0L,
                activeManifest = manifest,
                voiceLevel = 0f,
                voiceWaveformBars = VoiceVisualFrame.SILENT.bars,
                screenOffCaptureActive = false,
                livePartialTranscript = "",
                statusBannerEs = "Consulta y transcripción guardadas en el Almacén.",
                statusMode = "Consulta finalizada",
                lastCompletedEncounterKey = encounterKey,
                isPhysicalExamActive = false,
                activePhysicalExamStartedAtMs = null,
                activeTranscripts = transcriptFinal,
                consolidatedTranscripts = transcriptConsolidated,
                vaultHistory = vault.listAllManifests(),
            )
        }
        // Haptic and service shutdown happen before the upload is launched, so the foreground
        // service stops without waiting on the network.
        hardwareMonitor.triggerPocketHapticPulse(doublePulse = true)
        EncounterRecordingForegroundService.stopServiceCompat(appCtx)
        // The application context is passed instead of the caller's context so the upload does not
        // hold a reference to a short-lived component.
        scope.launch { finalizeRecording(sealed = manifest, key = encounterKey, appCtx = appCtx) }
    }

    fun togglePhysicalExamPhase(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val encounterKey = _uiState.value.activeLocalEncounterKey ?: return
        // Pending partial text and the in-flight audio slice are flushed first so content before
        // the marker lands on the earlier side of the phase boundary.
        liveTranscriber.flushPendingPartialNow()
        audioManager.flushInFlightSlice(onlyIfVoiced = false)
        // Elapsed time is whole seconds, so the marker is placed at second granularity. For
        // example, 75 s becomes 75000 ms.
        val elapsedMs = _uiState.value.elapsedSeconds * 1_000L
        val manifest = vault.togglePhysicalExamPhase(
            localEncounterKey = encounterKey,
            elapsedMs = elapsedMs,
            startLabelEs = "Examen físico en curso",
            endLabelEs = "Retorno a entrevista clínica",
        )
        val active = manifest.isPhysicalExamActive
        // A manifest reporting 0 markers is shown as #1, so the status text and consolidation
        // anchor never use 0.
        val markerCount = manifest.physicalExamMarkers.coerceAtLeast(1)
        // A short pulse means the exam just started and a long pulse means it ended, so the phase
        // can be told apart without looking at the screen.
        hardwareMonitor.triggerPocketHapticPulse(doublePulse = active)
        val transcriptAfter = vault.readLocalTranscripts(localEncounterKey = encounterKey)
        // The physical-exam section is only built while the exam is active, anchored at its start
        // time and marker number.
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            entries = transcriptAfter,
            isPhysicalExamCurrentlyActive = active,
            activePhysicalExamIndex = markerCount,
            activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
        )
        _uiState.update {
            it.copy(
                activeManifest = manifest,
                isPhysicalExamActive = active,
                activePhysicalExamIndex = markerCount,
                activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
                activeTranscripts = transcriptAfter,
                consolidatedTranscripts = transcriptConsolidated,
                statusBannerEs = if (active) {
                    "Examen físico #$markerCount activo · Dicta los hallazgos; toca de nuevo para finalizar."
                } else {
                    "Examen físico #$markerCount finalizado · Retorno a entrevista clínica."
                },
            )
        }
        // The notification is refreshed after the state update so it reflects the new phase.
        EncounterRecordingForegroundService.refreshStateNotificationCompat(appCtx)
        scope.launch {
            togglePhysicalExamPhase(
                updated = manifest,
                nowActive = active,
                markerIdx = markerCount,
            )
        }
    }

    /**
     * Delegates straight to the toggle, so each call flips the phase: calling it during an active
     * exam ends that exam.
     */
    fun markPhysicalExamFindingPhase(context: Context, noteEs: String = "Examen físico en curso") {
        togglePhysicalExamPhase(context)
    }

    fun triggerRemoteAssistantConsult(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val localEncounterKey = _uiState.value.activeLocalEncounterKey
        // Fallback order is the live local encounter, then the last finalized one, then the remote
        // active encounter. If all three are null, nothing is requested.
        val completedKey = localEncounterKey ?: _uiState.value.lastCompletedEncounterKey
            ?: _uiState.value.remoteActiveEncounter?.encounterId ?: return
        // Audio is flushed only while recording locally, so the consult sees the newest slice.
        if (!localEncounterKey.isNullOrBlank()) {
            audioManager.flushInFlightSlice()
        }
        scope.launch { triggerRemoteAssistantConsult(appCtx, completedKey, localEncounterKey) }
    }

    fun manualSyncOutboxNow(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // isWorking is set before the sync is launched so the UI shows the work immediately.
        _uiState.update {
            it.copy(
                isWorking = true,
            )
        }
        scope.launch { syncOutbox(appCtx) }
    }

    fun cleanClosedSyncedHistory(context: Context) {
        ensureInitialized(context)
        // The returned count selects the status message: 0 reports that nothing was removed.
        val removed = vault.purgeClosedAndSyncedEncountersExplicitly()
        // A fresh assurance sample is published alongside the refreshed manifest list.
        val assuranceReport = hardwareMonitor.sampleAssurance()
        _uiState.update {
            it.copy(
                vaultHistory = vault.listAllManifests(),
                statusBannerEs = if (removed > 0) {
                    "Se liberaron $removed consultas históricas ya cerradas y sincronizadas."
                } else {
                    "Ninguna consulta pendiente fue tocada (solo se archivan consultas cerradas 100% sincronizadas)."
                },
                assuranceReport = assuranceReport,
            )
        }
    }

    /*
     * Coordinates one recording encounter's runtime work: it plays back a stored master recording,
     * seals captured speech slices into the vault, and reacts to battery and storage reports. Audio
     * capture, the live transcriber and the vault are held as process-wide singletons, and every path
     * reads or writes the shared `_uiState`. Background work runs on an IO scope with a supervisor
     * job, so a failing child does not cancel its siblings. Playback runs on its own thread and stops
     * when `_uiState.playingEncounterKey` no longer matches the key it started with.
     */
    /**
     * Calling this again with the key that is already playing stops playback. Calling it with any
     * other key first stops the current playback, then starts the new one.
     */
    fun playOrStopMasterRecording(context: Context, localEncounterKey: String) {
        ensureInitialized(context)
        val current = _uiState.value
        if (current.playingEncounterKey == localEncounterKey) {
            stopMasterPlayback()
            return
        }

        // Stop any existing playback
        stopMasterPlayback()

        // The key is set before the thread starts because the write loop compares against it on
        // every chunk. Clearing the key is what cancels playback.
        _uiState.update { it.copy(playingEncounterKey = localEncounterKey) }

        val thread = Thread({
            try {
                val pcmData = vault.reconstructMasterPcm(localEncounterKey)
                // With nothing to play, the method only clears the key and reports a message. No
                // `AudioTrack` is created.
                if (pcmData.isEmpty()) {
                    _uiState.update {
                        it.copy(
                            playingEncounterKey = null,
                            statusBannerEs = "Grabación maestra vacía."
                        )
                    }
                    return@Thread
                }

                // Configurar AudioTrack en modo streaming (PCM 16 bits mono)
                val sampleRate = 16000
                val bufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )

                // The buffer is the larger of twice the platform minimum and `sampleRate * 2`
                // bytes, which is one second of 16-bit mono audio. For example, a minimum of 1280
                // gives 2560, so 32000 is used.
                val audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(bufferSize * 2, sampleRate * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()

                // The track is stored so that `stopMasterPlayback`, called from another thread,
                // can stop and release it.
                playbackTrack = audioTrack
                audioTrack.play()

                // Escribir el PCM por bloques mientras la reproducción siga activa
                val chunkSize = 1600 // 100 milliseconds per write tick
                var index = 0
                // Data is written in slices of at most 1600 elements. A 4000-element buffer is
                // written as 1600, 1600 and 800. Because writes block in stream mode, the key
                // check runs about once per chunk.
                while (index < pcmData.size) {
                    val current = _uiState.value
                    if (current.playingEncounterKey != localEncounterKey) break // Cancelado by user

                    val remaining = pcmData.size - index
                    val writeSize = minOf(chunkSize, remaining)
                    audioTrack.write(pcmData, index, writeSize)

                    index += writeSize
                }
            } catch (_: Throwable) {
                // Canal termina o interrupción recuperable
            } finally {
                // Every exit path (end of data, cancellation or an exception) clears the key and
                // releases the track.
                stopMasterPlayback()
            }
        }, "Ciensalud-Vault-Player")
        thread.start()
        playbackThread = thread
    }

    /**
     * Clearing the key comes first so that a running write loop exits at its next check. Stop and
     * release errors are ignored, so the fields are always reset to null.
     */
    fun stopMasterPlayback() {
        _uiState.update { it.copy(playingEncounterKey = null) }
        try {
            playbackTrack?.stop()
        } catch (_: Throwable) {
        }
        try {
            playbackTrack?.release()
        } catch (_: Throwable) {
        }
        playbackTrack = null
        playbackThread = null
    }

    fun inspectEncounterTranscripts(localEncounterKey: String): List<LocalTranscriptEntry> {
        return vault.readLocalTranscripts(localEncounterKey)
    }

    fun verifyEncounterChain(localEncounterKey: String): Boolean {
        return vault.verifyCryptographicIntegrity(localEncounterKey)
    }

    /**
     * When the coordinator was never initialized, a vault is opened on the same no-backup
     * directory and its active encounters are sealed. In that branch no sync is enqueued.
     */
    fun onSystemEmergencyShutdown(context: Context) {
        if (!initialized) {
            val file = File(context.noBackupFilesDir, "mandil_blackbox_vault")
            val tempVault = BlackBoxEncounterVault(file)
            tempVault.sealAllActiveForEmergencyShutdown()
            return
        }
        // Capture and transcription are stopped before the vault seal, so the seal happens after
        // both have ended. A connected sync is then queued.
        audioManager.stopAndFlush()
        liveTranscriber.stopSession(emitFinalSegment = true)
        vault.sealAllActiveForEmergencyShutdown()
        SyncOutboxWorker.enqueueConnectedSync(context)
    }

    private fun onVadSliceCaptured(
        appCtx: Context,
        localEncounterKey: String,
        slice: VadSpeechSlice
    ) {
        // The slice is sealed with the codec currently shown in state, before any upload decision.
        // A throttled or survival-only slice is therefore still stored.
        val active = _uiState.value.activeCodec
        vault.sealUploadSlice(localEncounterKey, slice, active)

        refreshVaultLists(localEncounterKey)

        val report = _uiState.value.assuranceReport
        // With no assurance report yet, the slice is treated as normal live sync.
        val tier = report?.battery?.tier ?: BatteryAssuranceTier.NORMAL_LIVE_SYNC
        // Survival tiers queue a sync and return early without touching `lastLiveUploadEpochMs`.
        if (tier.survivalVaultOnly) {
            SyncOutboxWorker.enqueueConnectedSync(appCtx)
            return
        }

        val now = System.currentTimeMillis()
        // In saver mode the interval defaults to 15 s, which is 15000 ms. A slice arriving 9000 ms
        // after the last upload returns here. One arriving at 15000 ms or later proceeds.
        if (tier == BatteryAssuranceTier.SAVER_BATCH_SYNC) {
            val intervalMs = (tier.uploadIntervalSeconds ?: 15) * 1000L
            if (now - lastLiveUploadEpochMs < intervalMs) return
        }
        lastLiveUploadEpochMs = now
        scope.launch {
            onVadSliceCaptured(appCtx, localEncounterKey)
        }
    }

    /**
     * Any earlier ticker is cancelled first, so only one loop posts telemetry. Each tick waits
     * 1000 ms after the post call returns.
     */
    private fun startLiveTelemetryTicker(appCtx: Context) {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            // Publica telemetría periódica mientras el ticker siga activo
            runLiveTelemetryTicker(appCtx)
        }
    }

    /**
     * Nothing happens without an active encounter key. Emergency is chosen when the battery tier
     * demands a seal or storage is exhausted. Otherwise the codec and sync state are adjusted.
     */
    internal fun enforceDynamicHardwarePolicy(appCtx: Context, report: ConsultationAssuranceReport) {
        val locKey = _uiState.value.activeLocalEncounterKey ?: return
        val emergency = report.battery.tier.triggerEmergencySeal ||
            report.storage.level == StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL
        if (emergency) {
            audioManager.stopAndFlush()
            liveTranscriber.stopSession(emitFinalSegment = true)
            // A checkpoint is sealed under the `"emergency_sealed"` state after capture stops.
            // Telemetry is halted, and transcripts are read after the seal so that the synopsis
            // reflects the sealed content.
            val manifest = vault.sealCheckpointNow(locKey, newStatus = "emergency_sealed")
            tickerJob?.cancel()
            val transcripts = vault.readLocalTranscripts(locKey)
            val synopsis = ClinicalTranscriptConsolidator.consolidate(transcripts, false)
            // Recording fields are reset, but `activeLocalEncounterKey` and the sealed manifest
            // are kept, so the encounter stays selected with a pending-retry sync state.
            _uiState.update {
                it.copy(
                    liveSessionId = null,
                    recordingStartedEpochMs = 0L,
                    livePartialTranscript = "",
                    isStreamingSliceLive = false,
                    isFinalizing = false,
                    lastSealedSliceId = null,
                    activeLocalEncounterKey = locKey,
                    activeManifest = manifest,
                    syncState = VaultSyncState.PENDING_UPLOAD_RETRY,
                    activeTranscripts = transcripts,
                    consolidatedTranscripts = synopsis,
                    vaultHistory = vault.listAllManifests(),
                    voiceLevel = 0f,
                    voiceWaveformBars = VoiceVisualFrame.SILENT.bars,
                    statusBannerEs = "Sellado automático de emergencia ejecutado (batería/disco crítico). Cero datos perdidos."
                )
            }
            SyncOutboxWorker.enqueueConnectedSync(appCtx)
            EncounterRecordingForegroundService.stopServiceCompat(appCtx)
            return
        }

        val newCodec = report.storage.recommendedCodec
        // The vault switches codec mid-encounter before state is updated, so later slices in
        // `onVadSliceCaptured` are sealed with the new codec.
        if (newCodec != _uiState.value.activeCodec) {
            vault.switchActiveCodecInFlight(locKey, newCodec)
            _uiState.update {
                it.copy(
                    activeCodec = newCodec,
                    statusBannerEs = "Auto-compresión 4:1 (${newCodec.labelEs}) activada para asegurar toda la consulta."
                )
            }
        }

        val tier = report.battery.tier
        // Only survival tiers move the sync state to vault-only. State is written only when the
        // value differs.
        val newSyncState = if (tier.survivalVaultOnly) {
            VaultSyncState.SURVIVAL_VAULT_ONLY
        } else {
            VaultSyncState.RECORDING_LOCAL_VAULT
        }
        if (newSyncState != _uiState.value.syncState) {
            _uiState.update { it.copy(syncState = newSyncState) }
        }
    }

    /*
     * Bridges the recorder's shared UI state flow with the vault, the stored companion credentials and
     * the network side. It builds telemetry snapshots, applies remote encounter pointers, keeps one
     * live-link job and rebuilds transcript lists. Slow work is launched on one IO-backed scope. State
     * changes go through MutableStateFlow.update, which reapplies the lambda if another writer changed
     * the value in between. credStore and vault are lateinit, so they must be assigned before any
     * method that uses them runs, or the call throws UninitializedPropertyAccessException.
     */
    /**
     * Reads the state once, so every payload field comes from the same snapshot. It returns
     * without posting if there is no server encounter id (the manifest's id first, then the remote
     * pointer's), no stored credentials or no assurance report. The payload is built on the
     * caller's thread and only the post runs on the IO scope.
     */
    internal fun postTelemetrySnapshotAsync(appCtx: Context) {
        val state = _uiState.value
        // No telemetry while the battery tier restricts the device to vault-only recording.
        if (state.assuranceReport?.battery?.tier?.survivalVaultOnly == true) return
        val serverEnc = state.activeManifest?.serverEncounterId ?: state.remoteActiveEncounter?.encounterId ?: return
        val cred = credStore.load() ?: return
        val assurance = state.assuranceReport ?: return
        val manifest = state.activeManifest
        
        // Example: PENDING_UPLOAD_RETRY is sent as "uploading_backlog", and any state not listed,
        // such as idle or finished ones, is sent as "idle".
        val stateStr = when (state.syncState) {
            VaultSyncState.RECORDING_LOCAL_VAULT -> "recording"
            VaultSyncState.SURVIVAL_VAULT_ONLY -> "offline_survival"
            VaultSyncState.PAUSED_VAULT_SEALED -> "paused"
            VaultSyncState.PENDING_UPLOAD_RETRY -> "uploading_backlog"
            else -> "idle"
        }

        // With no active manifest, the byte, chunk and exam counters are sent as zero.
        val payload = CompanionTelemetryPayload(
            deviceId = cred.deviceId,
            deviceName = cred.deviceName,
            recordingState = stateStr,
            inPocket = state.inCoatPocket,
            batteryPercent = assurance.battery.batteryPercent,
            isCharging = assurance.battery.isCharging,
            estimatedBatteryMinutes = assurance.battery.estimatedMinutesRemaining,
            batterySaverExempt = assurance.battery.batterySaverExempt,
            freeDiskMb = assurance.storage.freeDiskMb,
            guaranteedDiskMinutes = assurance.storage.guaranteedMinutesAtRecommendedCodec,
            codecMode = state.activeCodec.wireId,
            vaultMasterBytes = manifest?.masterEncryptedBytes ?: 0L,
            vaultChunksSealed = manifest?.totalChunksSealed ?: 0,
            pendingUploadChunks = manifest?.pendingChunksCount ?: 0,
            micSource = state.micSource.wireId,
            micHealthy = state.micHealthy,
            rmsDbfs = state.liveRmsDbfs,
            physicalExamMarkers = manifest?.physicalExamMarkers ?: 0
        )

        scope.launch {
            postTelemetrySnapshot(
                stateStr,
                state,
                serverEnc,
                cred,
                payload,
                appCtx
            )
        }
    }

        /**
         * Stores the pointer before anything else, so a null pointer clears any earlier remote
         * encounter even though the method then returns.
         */
        internal fun applyRemotePointerToIdleUi(creds: CompanionCredentials, ptr: ActiveEncounterPointer?) {
        _uiState.update { s ->
            s.copy(
                remoteActiveEncounter = ptr,
            )
        }
        val ptrVal = ptr ?: return
        val current = _uiState.value
        // A recording, survival or paused session is never redirected by a remote pointer; only
        // the pointer field changes.
        if (current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            current.syncState == VaultSyncState.PAUSED_VAULT_SEALED) {
            return
        }
        val mode = ConsultationMode.fromWire(ptrVal.mode)
        // General consult needs no patient, so any selected patient is cleared and no sync is
        // launched.
        if (mode == ConsultationMode.GENERAL_CONSULT) {
            _uiState.update { s ->
                s.copy(
                    consultationMode = ConsultationMode.GENERAL_CONSULT,
                    linkedPatient = null,
                )
            }
            return
        }
        val remotePatientId = ptrVal.patientId
        // A null or blank patient id means there is nothing to sync, so no coroutine is started.
        if (remotePatientId.isNullOrBlank()) return
        scope.launch {
            remotePointerIdleUiUpdate(creds, ptrVal)
        }
    }

    
    internal fun startCompanionLiveLink(appCtx: Context, creds: CompanionCredentials) {
        // Cancelling first stops two live links from running at once. Cancellation is cooperative,
        // so the old job ends at its next suspension point.
        sseReconnectJob?.cancel()
        sseReconnectJob = scope.launch {
            runCompanionLiveLink(this, creds, appCtx)
        }
    }

    
    internal fun isBluetoothEnabledSafe(context: Context): Boolean {
        // From API 31 (S), reading the adapter needs the runtime BLUETOOTH_CONNECT permission.
        // Without it this returns false instead of risking a SecurityException, and any other
        // Throwable also yields false.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) return false
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (_: Throwable) {
            false
        }
    }

        /**
         * With a key, the manifest and transcripts are reloaded from the vault and consolidated
         * again. With a null key, only the list of vault manifests is refreshed, and transcripts,
         * consolidation and exam fields keep their previous values.
         */
        internal fun refreshVaultLists(localKey: String?) {
        val manifest = localKey?.let { vault.getManifest(it) }
        val transcripts = localKey?.let { vault.readLocalTranscripts(it) } ?: emptyList()
        val manifests = vault.listAllManifests()
        _uiState.update { s ->
            val activeManifest = manifest ?: s.activeManifest
            // An exam counts as active only when the refreshed key is the active encounter's key.
            // Refreshing another encounter therefore reports no active exam.
            val isPhysicalExamActive = if (s.activeLocalEncounterKey == localKey && activeManifest != null) {
                activeManifest.isPhysicalExamActive
            } else false
            val nextTranscripts = if (localKey != null) transcripts else s.activeTranscripts
            val consolidated = if (localKey != null) {
                ClinicalTranscriptConsolidator.consolidate(
                    entries = nextTranscripts,
                    isPhysicalExamCurrentlyActive = isPhysicalExamActive,
                    activePhysicalExamIndex = activeManifest?.physicalExamMarkers ?: 0,
                    activePhysicalExamStartedAtMs = activeManifest?.activePhysicalExamStartedAtMs,
                )
            } else {
                s.consolidatedTranscripts
            }
            s.copy(
                activeManifest = activeManifest,
                activeTranscripts = nextTranscripts,
                consolidatedTranscripts = consolidated,
                vaultHistory = manifests,
                activePhysicalExamStartedAtMs = if (localKey != null) activeManifest?.activePhysicalExamStartedAtMs else s.activePhysicalExamStartedAtMs,
                activePhysicalExamIndex = activeManifest?.physicalExamMarkers ?: s.activePhysicalExamIndex,
                isPhysicalExamActive = if (localKey != null) isPhysicalExamActive else s.isPhysicalExamActive
            )
        }
    }
}
