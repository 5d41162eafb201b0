/*
 * The one UI state that MandilRuntimeCoordinator publishes through uiState: every datum under one
 * name, all with defaults. Recording and paused are derived from syncState.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.audio.AudioInputCandidate
import ec.ciensalud.pro.recorder.audio.ConsolidatedTranscriptBlock
import ec.ciensalud.pro.recorder.audio.PocketMicSource
import ec.ciensalud.pro.recorder.audio.VoiceVisualFrame
import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import ec.ciensalud.pro.recorder.hardware.ConsultationAssuranceReport
import ec.ciensalud.pro.recorder.network.ActiveEncounterPointer
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.MandilMfaChallenge
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.profile.UiPreferencesContract
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest
import ec.ciensalud.pro.recorder.vault.VaultSyncState

data class MandilCompanionUiState(
    // Pairing and session
    val isPaired: Boolean = false,
    val professionalId: String = "",
    val serverBaseUrl: String = "",
    val deviceName: String = "",
    val hardwareTag: String = "",
    val pairedDoctorName: String? = null,
    val doctorSpecialtyDisplayEs: String? = null,
    val doctorProfile: DoctorProfileSummary? = null,
    val uiPreferences: UiPreferencesContract = UiPreferencesContract(),
    val wordToken: String = "",
    val pairingCodeActive: Boolean = false,
    val autoPairingTokenExpired: Boolean = false,
    val pairingInProgress: Boolean = false,
    val serverServiceOnline: Boolean? = null,
    val serverLatencyMs: Long? = null,
    val serverPairingEpochValid: Boolean = false,
    val bearerTokenReceived: Boolean = false,
    val wordTokenFetchInProgress: Boolean = false,
    val wordTokenFetchFailureCode: String = "",
    val isWorking: Boolean = false,
    val isResolving: Boolean = false,
    val directLoginInProgress: Boolean = false,
    val directLoginMfaPending: Boolean = false,
    val directLoginError: String? = null,
    val pendingDirectLoginEmail: String = "",
    // Daily gate
    val biometricUnlockedToday: Boolean = false,
    val dailyConsentAcceptedToday: Boolean = false,
    val dailyConsentAcceptedAtEpochMs: Long = 0L,
    val showBiometricGateOverlay: Boolean = false,
    val showDailyConsentOverlay: Boolean = false,
    val clinicalGateActive: Boolean = false,
    val consentFailureCode: String? = null,
    val iggCanonicalDelta: List<String> = emptyList(),
    // Banner and notices
    val statusBannerEs: String? = null,
    val statusMode: String = "",
    val patientSearchFeedbackEs: String? = null,
    // MFA
    val pendingMfaChallenge: MandilMfaChallenge? = null,
    val mfaApprovalSubmitInProgress: Boolean = false,
    val pendingMfaChallengeFailureCode: String? = null,
    val pendingMfaAwaitingCloudApproval: Boolean = false,
    // Doctor profile
    val doctorProfileLoading: Boolean = false,
    val doctorProfileAwaitingSync: Boolean = false,
    // Patient
    val consultationMode: ConsultationMode = ConsultationMode.WITH_PATIENT,
    val linkedPatient: PatientSummaryCardData? = null,
    val activePatientIdentifier: String? = null,
    val patientSearchResults: List<PatientSummaryCardData> = emptyList(),
    val recentPatients: List<PatientSummaryCardData> = emptyList(),
    val lastSearchQuery: String = "",
    val isSearchingPatient: Boolean = false,
    val patientEncountersQueuesPending: List<VaultEncounterManifest> = emptyList(),
    val patientsPageTotalHint: Long = 0L,
    // Recording
    val syncState: VaultSyncState = VaultSyncState.IDLE,
    val isFinalizing: Boolean = false,
    val isStreamingSliceLive: Boolean = false,
    val screenOffCaptureActive: Boolean = false,
    val encounterPausedSurviveOffline: Boolean = false,
    val liveSessionId: String? = null,
    val lastSealedSliceId: String? = null,
    val recordingStartedEpochMs: Long = 0L,
    val activeLocalEncounterKey: String? = null,
    val lastCompletedEncounterKey: String? = null,
    val playingEncounterKey: String? = null,
    val activeDisplayEncounterLabel: String? = null,
    val elapsedSeconds: Long = 0L,
    val activeCodec: CaptureCodecMode = CaptureCodecMode.PCM_WAV_16K,
    val activeManifest: VaultEncounterManifest? = null,
    val vaultHistory: List<VaultEncounterManifest> = emptyList(),
    val activeTranscripts: List<LocalTranscriptEntry> = emptyList(),
    val consolidatedTranscripts: List<ConsolidatedTranscriptBlock> = emptyList(),
    val isPhysicalExamActive: Boolean = false,
    val activePhysicalExamIndex: Int = 0,
    val activePhysicalExamStartedAtMs: Long? = null,
    val livePartialTranscript: String = "",
    val liveAsrStatusLabel: String? = null,
    val showLiteralTranscripts: Boolean = false,
    // Live audio meter
    val voiceWaveformBars: List<Float> = VoiceVisualFrame.SILENT.bars,
    val voiceLevel: Float = 0f,
    val liveRmsDbfs: Double = 0.0,
    val liveEstimatedPeakDbfs: Float = 0f,
    val isVoiceSpeaking: Boolean = false,
    val liveMandilNoiseAssessment: Boolean = false,
    val micHealthy: Boolean = true,
    val lastSyncConfirmed: Boolean = false,
    val lastSessionProofOfLifeAt: Long = 0L,
    val stethoscopeTargetReachable: Boolean = false,
    // Microphone and hardware
    val bluetoothEnabled: Boolean = false,
    val micSource: PocketMicSource = PocketMicSource.BUILTIN_POCKET_DSP,
    val micInputDeviceName: String = "",
    val preferredAudioInputKey: String = "auto",
    val availableAudioInputs: List<AudioInputCandidate> = emptyList(),
    val assuranceReport: ConsultationAssuranceReport? = null,
    val pocketModeEnabled: Boolean = false,
    val manualPocketLock: Boolean = false,
    val inCoatPocket: Boolean = false,
    val pocketShieldLocked: Boolean = false,
    // Live link with the workstation
    val sseConnected: Boolean = false,
    val cloudPointerRefreshInFlight: Boolean = false,
    val remoteActiveEncounter: ActiveEncounterPointer? = null,
    // Drawer
    val drawerSpeakers: List<String> = emptyList(),
    val drawerMicEnrollmentDraft: String = "",
) {
    /** Capturing into the vault (online or survival mode). */
    val isRecording: Boolean
        get() = syncState == VaultSyncState.RECORDING_LOCAL_VAULT || syncState == VaultSyncState.SURVIVAL_VAULT_ONLY

    val isPaused: Boolean
        get() = syncState == VaultSyncState.PAUSED_VAULT_SEALED

    /** Elapsed recording time as mm:ss, or h:mm:ss from one hour on. */
    val formattedElapsed: String
        get() {
            val total = elapsedSeconds.coerceAtLeast(0L)
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
        }

    /** Scan button spinner: a pairing, login, or profile sync is running. */
    fun isBusyPairingOrSyncing(): Boolean =
        isWorking || pairingInProgress || directLoginInProgress || doctorProfileLoading

    fun isSyncingProfile(): Boolean = doctorProfileLoading
}
