/*
 * Starts or resumes recording of a clinical encounter through gates on storage space, linked
 * account identity, the daily unlock and consent, and patient selection. Each failed gate writes a
 * notice into _uiState and returns. It then picks a local encounter key and opens it in the vault.
 * Live transcription starts before audio capture, and capture callbacks feed the vault, the
 * transcriber and the UI state. It publishes the resulting state in one update and launches
 * background sync or patient binding on its own scope.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptConsolidator
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptProcessor
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.hardware.StorageAssuranceLevel
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Suppress("unused")
object MandilRuntimeCoordinator {

    /**
     * SupervisorJob means a failure in one launched job, such as the sync or patient binding
     * below, does not cancel this scope or its other jobs. Dispatchers.IO keeps that work off the
     * caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These collaborators are lateinit, so reading any of them before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var credStore: CompanionCredentialStore
    private lateinit var profileStore: CompanionDoctorProfileStore
    private lateinit var vault: BlackBoxEncounterVault
    private lateinit var hardwareMonitor: HardwareAssuranceMonitor
    private lateinit var audioManager: AndroidPocketAudioCaptureManager
    private lateinit var liveTranscriber: LiveSpeechTranscriber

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
                    hardwareReport = report,
                    pointerNotice = "Espacio insuficiente (<30 MB). Libere consultas archivadas antes de iniciar.",
                )
            }
            return
        }
        // One snapshot drives every decision below, even if callbacks update _uiState while this
        // method runs.
        val current0 = _uiState.value
        // A resume needs both a non-blank active local key and a PAUSED_VAULT_SEALED sync state.
        // Resuming skips the daily unlock and patient checks and keeps the existing key and
        // elapsed time.
        val resumeOfflineEncounter =
            !current0.activeLocalEncounterKey.isNullOrBlank() &&
                current0.syncState == VaultSyncState.PAUSED_VAULT_SEALED

        val credentials = credStore.load()
        val profile = current0.doctorProfile ?: profileStore.load()?.profile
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
        if (!resumeOfflineEncounter && (!current0.biometricUnlockedToday || !current0.dailyConsentAcceptedToday)) {
            _uiState.update {
                it.copy(
                    pointerNotice = "Complete primero el desbloqueo biométrico y el compromiso diario LOPDP.",
                )
            }
            return
        }
        val consultationMode = current0.consultationMode
        val linked = current0.linkedPatient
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
                    pointerNotice = "Busca y vincula un paciente o selecciona «Sin paciente».",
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
            current0.remoteActiveEncounter != null -> {
                val pa = current0.remoteActiveEncounter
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
                current0.activeLocalEncounterKey!!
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
        val effectiveTier = report.storage.recommendedCodec

        val manifest = vault.openOrResumeEncounter(
            localEncounterKey = localEncounterKey,
            serverEncounterId = pointerAtStart?.encounterId,
            serverSessionId = pointerAtStart?.sessionId,
            professionalId = credentials.professionalId,
            patientBadge = badge,
            isOfflineOnly = offlineOnly,
            consultationMode = consultationMode.wireId,
            offlinePatientId = patientId,
            offlinePatientName = patientName,
            codecMode = effectiveTier,
        )
        // A resumed encounter continues its clock. The transcriber receives that offset in
        // milliseconds, so 90 seconds becomes 90000.
        val startElapsed = if (resumeOfflineEncounter) current0.elapsedSeconds else 0L
        val contextualBias = ClinicalTranscriptProcessor.buildBiasingStringsForSession(
            linkedPatient = linked,
            context = ctx,
        )
        val patientMedHints = ClinicalTranscriptProcessor.extractPatientMedicationHints(linked)

        // Started before audio capture because onLiveAudioPcm feeds PCM straight into this
        // session.
        liveTranscriber.startSession(
            consultationStartedAtMs = startElapsed * 1000L,
            recentPatientUtterances = contextualBias,
            medicationHints = patientMedHints,
            onStreamPartial = { hyp ->
                _uiState.update { it.copy(liveStreamHypothesis = hyp) }
            },
            onUtterance = { segment, startOffsetMs, endOffsetMs ->
                vault.appendDeviceLiveTranscript(
                    localEncounterKey = manifest.localEncounterKey,
                    startOffsetMs = startOffsetMs.toLong(),
                    text = segment.cleanedText,
                    endOffsetMs = endOffsetMs.toLong(),
                    rawVerbatimText = segment.rawVerbatimText,
                    appliedCorrections = segment.appliedCorrections,
                    medicationHints = patientMedHints,
                )
                refreshVaultLists(manifest.localEncounterKey)
            },
            onCapabilityNotice = { notice ->
                _uiState.update { it.copy(liveTranscriptCapabilityNotice = notice) }
            },
        )

        // Master PCM goes to the vault, VAD slices go to onVadSliceCaptured, telemetry goes to the
        // UI level meters, and live PCM goes to the transcriber.
        val audioStarted = audioManager.startCapture(
            onMasterWavSample = { pcm, count ->
                vault.appendMasterPcm(manifest.localEncounterKey, pcm, count)
            },
            onChunkCaptured = { slice ->
                onVadSliceCaptured(ctx, manifest.localEncounterKey, slice)
            },
            onBiometricTelemetry = { telemetry ->
                _uiState.update { state ->
                    state.copy(
                        liveVoiceDbfs = telemetry.voiceDbfs,
                        liveSpectrumBars = telemetry.bars,
                        liveInstantLevel = telemetry.instantLevel,
                        liveVoiceSpeaking = telemetry.isVoiceSpeaking,
                    )
                }
            },
            onLiveAudioPcm = { pcm ->
                liveTranscriber.feedPcm16Le(pcm)
            },
            onMicrophoneFailure = { code ->
                _uiState.update {
                    it.copy(
                        pointerNotice = "Alerta de micrófono ($code). Verifique permisos de audio.",
                    )
                }
            },
        )
        // If the microphone does not start, the transcriber session is stopped without discarding
        // pending audio. The method then returns before any recording state is published.
        if (!audioStarted) {
            liveTranscriber.stopSession(discardPending = false)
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
            physicalExamActive = manifest.isPhysicalExamActive,
            markers = manifest.physicalExamMarkers,
            activeExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
        )
        // All recording fields are published in a single update, so observers never see a partly
        // started encounter.
        _uiState.update {
            it.copy(
                activeLocalEncounterKey = manifest.localEncounterKey,
                syncState = syncState,
                elapsedSeconds = startElapsed,
                activeCodecMode = effectiveTier,
                recordingEncounterKey = manifest.localEncounterKey,
                // Pocket lock engages when the coat-pocket sensor fires in pocket mode, or when locked manually.
                pocketLockActive = (it.pocketModeEnabled && it.inCoatPocket) || it.manualPocketLock,
                hardwareReport = report,
                activeManifest = manifest,
                physicalExamActive = manifest.isPhysicalExamActive,
                physicalExamMarkers = manifest.physicalExamMarkers,
                activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
                activeTranscriptSegments = transcripts,
                displayTranscriptSegments = displayTranscripts,
                manifests = vault.listAllManifests(),
                pointerNotice = if (pointerAtStart != null) {
                    "Grabando en vivo con Ciensalud PRO ($badge)."
                } else {
                    "Grabando ($badge) · al abrir su Estación Clínica Digital continuará automáticamente."
                },
            )
        }
        hardwareMonitor.triggerPocketHapticPulse(enabled = false)
        // The foreground service and telemetry ticker start only after capture succeeded and the
        // state was published.
        EncounterRecordingForegroundService.startServiceCompat(ctx)
        startLiveTelemetryTicker(ctx)
        // A resumed encounter that already has a server id is synced in the background.
        if (resumeOfflineEncounter && !manifest.serverEncounterId.isNullOrBlank()) {
            scope.launch { syncServerEncounter(manifest, ctx) }
        }
        // A new offline encounter is bound in the background, unless the offline contingency was
        // forced.
        if (!resumeOfflineEncounter && pointerAtStart == null && !forceOfflineContingency) {
            scope.launch { bindPatientToEncounter(consultationMode, linked, manifest, ctx) }
        }
    }

}
