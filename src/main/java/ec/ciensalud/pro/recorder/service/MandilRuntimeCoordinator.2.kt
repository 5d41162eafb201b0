/*
 * Builds the on-device stores, hardware monitor, audio capture and speech transcriber once per
 * process, all rooted in one no-backup directory, then derives the starting UI state from what
 * those stores hold. ensureInitialized is the single entry point. It creates every component,
 * reconciles the cached profile, daily gate and patient cache against the saved credentials, and
 * seeds the patient cache from local manifests. It then publishes one combined _uiState update.
 * The lateinit fields can only be read after that call, and afterwards it starts pocket monitoring
 * and branches on whether credentials exist.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.profile.UiPreferencesContract
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.flow.update
import java.io.File

/**
 * Coordinador de runtime: orquesta el vault local, los almacenes de credenciales y perfil,
 * la captura de audio y el estado de la UI con el contexto Android.
 */
object MandilRuntimeCoordinator {

    /**
     * Every lateinit field here is assigned only inside ensureInitialized, and each store is built
     * on the same vaultRoot directory.
     */
    lateinit var vault: BlackBoxEncounterVault
    lateinit var credStore: CompanionCredentialStore
    lateinit var profileStore: CompanionDoctorProfileStore
    private lateinit var dailyGateStore: DailyClinicalGateStore
    lateinit var patientCache: CompanionPatientCacheStore
    lateinit var hardwareMonitor: HardwareAssuranceMonitor
    lateinit var audioManager: AndroidPocketAudioCaptureManager
    /**
     * Stays null until ensureInitialized runs.
     */
    private var liveTranscriber: LiveSpeechTranscriber? = null
    private lateinit var vaultRoot: File

    @Volatile
    private var initialized = false

    // Etiqueta de hardware del dispositivo.
    var deviceHardwareTag: String = ""
    // Nombre comercial del dispositivo.
    var taggedDeviceName: String? = null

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
                    isBluetoothConnected = isBluetoothEnabledSafe(appCtx),
                    activeMicSource = audioManager.activeMicSource,
                    activeInputDeviceName = audioManager.activeInputDeviceProductName,
                    activeAudioSelectionKey = audioManager.preferredSelectionKey,
                    availableAudioDevices = audioManager.listInputCandidates()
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
                                patientExternalId = m.offlinePatientIdentifier.ifBlank { m.localEncounterKey },
                                patientIdentifier = m.offlinePatientIdentifier.ifBlank { "SIN-DOC" },
                                displayName = m.offlinePatientNameHint.ifBlank { m.patientBadge }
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
                hasCompanionCredentials = persistedCredentials != null,
                serverBaseUrl = persistedCredentials?.serverBaseUrl?.takeIf { u -> u.isNotBlank() }
                    ?: CompanionApiClient.DEFAULT_SERVER_BASE_URL,
                deviceName = taggedDeviceName,
                hardwareTag = deviceHardwareTag,
                isBluetoothConnected = isBluetoothEnabledSafe(appCtx),
                activeMicSource = audioManager.activeMicSource,
                activeInputDeviceName = audioManager.activeInputDeviceProductName,
                activeAudioSelectionKey = audioManager.preferredSelectionKey,
                availableAudioDevices = audioManager.listInputCandidates(),
                professionalId = professionalId,
                doctorProfile = initialProfile,
                uiPreferences = initialProfile?.uiPreferences ?: UiPreferencesContract(),
                isBiometricUnlocked = biometricUnlocked,
                dailyConsentAccepted = dailyConsentAccepted,
                dailyConsentDateEpochMs = if (dailyConsentAccepted) gateState.dailyConsentAcceptedAtEpochMs else 0L,
                hasPendingReviewPatch = cachedProfile?.hasPendingPatch == true,
                recentPatients = recentPatients,
                assuranceReport = report,
                localManifests = manifests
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
                    unsafeVibeDetected = unsafeLightCovered,
                    isPocketLocked = (it.pocketModeEnabled && isRecordingActive && unsafeLightCovered) ||
                        it.manualPocketLock
                )
            }
        }

        // The startup path depends only on whether saved credentials exist, and the manifests
        // already loaded are passed on so they are not listed again.
        if (persistedCredentials != null) {
            verifySingleDeviceAndSyncOnStartup(appCtx, persistedCredentials, manifests)
        } else {
            startOrRefreshAutoPairingLoop(appCtx, force = false)
        }
    }

}
