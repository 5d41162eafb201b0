/*
 * Drives an encounter recording session from the UI: pausing, finalizing, toggling physical-exam
 * phases, requesting a remote assistant consult, manual outbox sync and purging closed history.
 * Each public method first calls ensureInitialized, then does its local work on the caller's
 * thread: it stops or flushes audio and live transcription, seals or updates the vault, rereads
 * and consolidates transcripts, and publishes a single _uiState update. Network follow-ups run
 * afterwards on the background scope. Most actions depend on _uiState.activeLocalEncounterKey
 * being set, and finalizing clears it.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptConsolidator
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.audio.VoiceVisualFrame
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

object MandilRuntimeCoordinator {
    /**
     * SupervisorJob keeps one failed background task (upload, exam sync, consult, outbox) from
     * cancelling the others, and IO suits their blocking work. Nothing here ever cancels this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException, which is
     * why every public method calls ensureInitialized before using them.
     */
    private lateinit var hardwareMonitor: HardwareAssuranceMonitor
        private lateinit var audioManager: AndroidPocketAudioCaptureManager
        private lateinit var liveTranscriber: LiveSpeechTranscriber
        private lateinit var vault: BlackBoxEncounterVault
        /**
         * Nullable so that pause and finalize can cancel it with ?.cancel() even when no ticker
         * was ever started.
         */
        private var tickerJob: Job? = null

    fun pauseRecording(context: Context) {
        ensureInitialized(context)
        // With no active encounter the method returns before touching audio, transcription or the
        // vault.
        val encounterKey = _uiState.value.activeLocalEncounterKey ?: return
        // The exam flag and marker index are captured now because the state update below resets
        // physicalExamActive to false, while the background notification still needs the values
        // from before the pause.
        val physicalExamWasActive = _uiState.value.physicalExamActive
        val examMarker = _uiState.value.activePhysicalExamIndex
        // Audio is flushed and the final transcript segment emitted before sealing, so the
        // checkpoint covers everything captured up to the pause.
        audioManager.stopAndFlush()
        liveTranscriber.stopSession(emitFinalSegment = true)
        val manifest = vault.sealCheckpointNow(encounterKey = encounterKey, reason = "paused")
        tickerJob?.cancel()
        // Transcripts are read after sealing so the UI shows the same segments the checkpoint
        // holds.
        val transcriptRaw = vault.readLocalTranscripts(encounterKey = encounterKey)
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            transcriptSegments = transcriptRaw,
            includePhysicalExamSection = false,
        )
        // activeLocalEncounterKey and elapsedSeconds are left untouched, so the session stays
        // resumable. Finalizing is what clears them.
        _uiState.update {
            it.copy(
                armed = false,
                recording = false,
                syncState = VaultSyncState.PAUSED_VAULT_SEALED,
                latestManifest = manifest,
                voiceLevel = 0f,
                screenOffCaptureActive = false,
                liveTranscriptPreview = "",
                statusMessage = "Grabación en pausa · audio y transcripción resguardados.",
                statusMode = "En pausa",
                physicalExamActive = false,
                activePhysicalExamStartedAtMs = null,
                localTranscripts = transcriptRaw,
                localConsolidatedTranscripts = transcriptConsolidated,
                closedEncounterManifests = vault.listAllManifests(),
            )
        }
        // The paused-exam notification is sent only when an exam was running and the sealed
        // manifest already has a server encounter id.
        if (physicalExamWasActive && manifest?.serverEncounterId != null) {
            scope.launch {
                notifyPhysicalExamPaused(
                    manifest = manifest,
                    markerCount = examMarker,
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
        val manifest = vault.sealCheckpointNow(encounterKey = encounterKey, reason = "finalized")
        tickerJob?.cancel()
        // Worked example: a manifest with 3 pending chunks gives PENDING_UPLOAD_RETRY, while 0
        // pending chunks or a null manifest gives SYNCED_RETAINED_IN_VAULT.
        val nextState = if ((manifest?.pendingChunksCount ?: 0) > 0) {
            VaultSyncState.PENDING_UPLOAD_RETRY
        } else {
            VaultSyncState.SYNCED_RETAINED_IN_VAULT
        }
        val transcriptFinal = vault.readLocalTranscripts(encounterKey = encounterKey)
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            transcriptSegments = transcriptFinal,
            includePhysicalExamSection = false,
        )
        // Clearing activeLocalEncounterKey makes later pause or toggle calls return early.
        // lastCompletedEncounterKey keeps the key available for a later remote consult.
        _uiState.update {
            it.copy(
                activeLocalEncounterKey = null,
                armed = false,
                recording = false,
                syncState = nextState,
                elapsedSeconds = 0L,
                latestManifest = manifest,
                voiceLevel = 0f,
                voiceBars = VoiceVisualFrame.SILENT.bars,
                screenOffCaptureActive = false,
                liveTranscriptPreview = "",
                statusMessage = "Consulta y transcripción guardadas en el Almacén.",
                statusMode = "Consulta finalizada",
                lastCompletedEncounterKey = encounterKey,
                physicalExamActive = false,
                activePhysicalExamStartedAtMs = null,
                localTranscripts = transcriptFinal,
                localConsolidatedTranscripts = transcriptConsolidated,
                closedEncounterManifests = vault.listAllManifests(),
            )
        }
        // Haptic and service shutdown happen before the upload is launched, so the foreground
        // service stops without waiting on the network.
        hardwareMonitor.triggerPocketHapticPulse(shortPulse = true)
        EncounterRecordingForegroundService.stopServiceCompat(appCtx)
        // The application context is passed instead of the caller's context so the upload does not
        // hold a reference to a short-lived component.
        scope.launch { uploadFinalizedEncounter(manifest = manifest, encounterKey = encounterKey, appCtx = appCtx) }
    }

    fun togglePhysicalExamPhase(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val encounterKey = _uiState.value.activeLocalEncounterKey ?: return
        // Pending partial text and the in-flight audio slice are flushed first so content before
        // the marker lands on the earlier side of the phase boundary.
        liveTranscriber.flushPendingPartialNow()
        audioManager.flushInFlightSlice(force = true)
        // Elapsed time is whole seconds, so the marker is placed at second granularity. For
        // example, 75 s becomes 75000 ms.
        val elapsedMs = _uiState.value.elapsedSeconds * 1_000L
        val manifest = vault.togglePhysicalExamPhase(
            encounterKey = encounterKey,
            tMediaMs = elapsedMs,
            noteOn = "Examen físico en curso",
            noteOff = "Retorno a entrevista clínica",
        )
        val active = manifest.physicalExamActive
        // A manifest reporting 0 markers is shown as #1, so the status text and consolidation
        // anchor never use 0.
        val markerCount = manifest.physicalExamMarkers.coerceAtLeast(1)
        // A short pulse means the exam just started and a long pulse means it ended, so the phase
        // can be told apart without looking at the screen.
        hardwareMonitor.triggerPocketHapticPulse(shortPulse = active)
        val transcriptAfter = vault.readLocalTranscripts(encounterKey = encounterKey)
        // The physical-exam section is only built while the exam is active, anchored at its start
        // time and marker number.
        val transcriptConsolidated = ClinicalTranscriptConsolidator.consolidate(
            transcriptSegments = transcriptAfter,
            includePhysicalExamSection = active,
            physicalExamAnchorMarkerCount = markerCount,
            physicalExamStartTMediaMs = manifest.activePhysicalExamStartedAtMs,
        )
        _uiState.update {
            it.copy(
                latestManifest = manifest,
                physicalExamActive = active,
                activePhysicalExamIndex = markerCount,
                activePhysicalExamStartedAtMs = manifest.activePhysicalExamStartedAtMs,
                localTranscripts = transcriptAfter,
                localConsolidatedTranscripts = transcriptConsolidated,
                statusMessage = if (active) {
                    "Examen físico #$markerCount activo · Dicta los hallazgos; toca de nuevo para finalizar."
                } else {
                    "Examen físico #$markerCount finalizado · Retorno a entrevista clínica."
                },
            )
        }
        // The notification is refreshed after the state update so it reflects the new phase.
        EncounterRecordingForegroundService.refreshStateNotificationCompat(appCtx)
        scope.launch {
            syncPhysicalExamToggle(
                manifest = manifest,
                active = active,
                markerCount = markerCount,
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
        scope.launch { requestRemoteAssistantConsult(appCtx, completedKey, localEncounterKey) }
    }

    fun manualSyncOutboxNow(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // outboxPolling is set before the sync is launched so the UI shows polling immediately.
        _uiState.update {
            it.copy(
                outboxPolling = true,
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
                closedEncounterManifests = vault.listAllManifests(),
                statusMessage = if (removed > 0) {
                    "Se liberaron $removed consultas históricas ya cerradas y sincronizadas."
                } else {
                    "Ninguna consulta pendiente fue tocada (solo se archivan consultas cerradas 100% sincronizadas)."
                },
                assuranceReport = assuranceReport,
            )
        }
    }

}
