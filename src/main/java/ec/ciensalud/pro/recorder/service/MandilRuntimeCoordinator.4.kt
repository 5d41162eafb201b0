/*
 * Runs the companion recorder's sign-in, device pairing and session revocation as one process-wide
 * singleton. Each public entry point first initializes the shared stores from a Context, writes an
 * immediate status into the shared UI state, and then launches the network work on a background
 * scope. Direct login has two steps: the MFA step reads the pending object kept in
 * pendingDirectLoginMfa, and starting a new password step, cancelling or revoking clears it first.
 * Revocation stops any active recording, closes the event stream, wipes local stores and restarts
 * auto-pairing.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.audio.VoiceVisualFrame
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.CompanionWordTokenGenerator
import ec.ciensalud.pro.recorder.network.MobileDirectLoginPendingMfa
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import okhttp3.sse.EventSource

object MandilRuntimeCoordinator {

    /**
     * The SupervisorJob keeps a failure in one launched flow from cancelling its siblings or the
     * scope itself, and Dispatchers.IO keeps network and disk work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var credStore: CompanionCredentialStore
    private lateinit var profileStore: CompanionDoctorProfileStore
    private lateinit var dailyGateStore: DailyClinicalGateStore
    private lateinit var patientCache: CompanionPatientCacheStore
    private lateinit var vault: BlackBoxEncounterVault
    private lateinit var audioManager: AndroidPocketAudioCaptureManager
    private lateinit var liveTranscriber: LiveSpeechTranscriber
    /**
     * These handles are kept only so that forceRevokeAndLockSession can cancel the stream, its
     * reconnect loop and the recording ticker.
     */
    private var sseSource: EventSource? = null
    private var sseReconnectJob: Job? = null
    private var tickerJob: Job? = null
    private lateinit var taggedDeviceName: String

    /**
     * Volatile because it is written from UI callers and read back by coroutines running on IO
     * threads.
     */
    @Volatile
    private var pendingDirectLoginMfa: MobileDirectLoginPendingMfa? = null

    private var autoPairPollJob: Job? = null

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
                lastStatusMessage = "Verificando credenciales con Medivela...",
            )
        }
        scope.launch { runDirectLoginPasswordStep(cleanServer, email, password) }
    }

    fun submitDirectLoginMfaStep(context: Context, mfaOrRecoveryCode: String) {
        ensureInitialized(context)
        // Only the application context is passed into the coroutine, so the work does not hold on
        // to the caller's Context.
        val appContextForCredential = context.applicationContext
        // The volatile field is read once into a local, so the launched coroutine keeps the same
        // object even if a cancel sets the field to null in the meantime.
        val pending = pendingDirectLoginMfa
        // Null means no password step is waiting or it was cancelled or revoked, so the user is
        // sent back to re-enter the password.
        if (pending == null) {
            _uiState.update {
                it.copy(
                    lastStatusMessage = "La sesión de verificación expiró. Ingrese nuevamente su contraseña.",
                    directLoginInProgress = false,
                    directLoginMfaPending = false,
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                directLoginInProgress = true,
                lastStatusMessage = "Validando código y vinculando su teléfono...",
            )
        }
        scope.launch {
            runDirectLoginMfaSubmit(pending, mfaOrRecoveryCode, appContextForCredential)
        }
    }

    fun cancelDirectLoginMfaStep() {
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        _uiState.update {
            it.copy(directLoginMfaPending = false, directLoginInProgress = false, lastStatusMessage = null)
        }
    }

    /**
     * Fire-and-forget: the caller supplies the credentials and gets no result back.
     */
    internal fun drainAllPendingVaultEncountersNow(appCtx: Context, creds: CompanionCredentials) {
        scope.launch { runVaultDrain(creds, appCtx) }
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
            it.copy(serverBaseUrl = cleanServer, isWorking = true, lastStatusMessage = "Vinculando con su Estación Clínica Digital...")
        }

        scope.launch {
            runDevicePairing(cleanServer, pinOrQr, appContextPair)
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
                it.copy(lastStatusMessage = "El código QR escaneado no pertenece a Medivela.", isWorking = false)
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
                        lastStatusMessage =
                            "Primero ingrese con su correo y contraseña en su computadora para vincular este teléfono.",
                        isWorking = false,
                    )
                }
                return
            }
            recordBiometricUnlockToday(appContextQr)
            recordDailyConsentToday(appContextQr)
            _uiState.update {
                it.copy(isWorking = true, lastStatusMessage = "Autorizando inicio de sesión en su computadora...")
            }
            scope.launch {
                runQrLogin(creds, qrData, appContextQr)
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
                    lastStatusMessage = "Vinculando cuenta y autorizando su Estación por 30 días...",
                )
            }
            scope.launch {
                runQrBind(cleanBaseUrl, qrData, appContextQr)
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
            liveTranscriber.stopSession(commitFinalTranscript = true)
            vault.sealCheckpointNow(activeId, sealStatus = "revoked_sealed")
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
                connected = false,
                consentActivationWordPhrase = wordsAfterRevoke,
                companionSessionActive = false,
                directLoginMfaPending = false,
                pairedDoctorLabel = "",
                directLoginInProgress = false,
                doctorFullOfficialName = "",
                dailyConsentRegistered = false,
                activeLocalEncounterKey = null,
                isRecording = false,
                encounterPausedSurviveOffline = false,
                elapsedRecordingMillis = 0L,
                autoPairingOperationPending = false,
                activePatientIdentifier = null,
                patientEncountersQueuesPending = emptyList(),
                patientsPageRowsVisible = emptyList(),
                activeDisplayEncounterLabel = null,
                doctorSpecialtyDisplayEs = null,
                vaultSyncDisplayState = VaultSyncState.IDLE,
                patientsPageTotalHint = 0L,
                liveAmplitudeBarsUnitThird = VoiceVisualFrame.SILENT.bars,
                liveEstimatedPeakDbfs = 0.0f,
                liveMandilNoiseAssessment = false,
                liveTranscriptSegment = "",
                clinicalGateActive = false,
                flushingPendingVault = false,
                stethoscopeTargetReachable = false,
                lastBlindFlushOutcomeLine = null,
                localVaultEntriesDisplayDevice = vault.listAllManifests(),
                lastStatusMessage = reasonBannerEs,
                isWorking = false,
            )
        }
        // Auto-pairing is restarted last, after credentials and stores are cleared, so the loop
        // starts from the wiped state.
        startOrRefreshAutoPairingLoop(appCtx, false)
    }
}
