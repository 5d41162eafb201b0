/*
 * Coordinates one recording encounter's runtime work: it plays back a stored master recording,
 * seals captured speech slices into the vault, and reacts to battery and storage reports. Audio
 * capture, the live transcriber and the vault are held as process-wide singletons, and every path
 * reads or writes the shared `_uiState`. Background work runs on an IO scope with a supervisor
 * job, so a failing child does not cancel its siblings. Playback runs on its own thread and stops
 * when `_uiState.playingEncounterKey` no longer matches the key it started with.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptConsolidator
import ec.ciensalud.pro.recorder.audio.LiveSpeechTranscriber
import ec.ciensalud.pro.recorder.audio.VadSpeechSlice
import ec.ciensalud.pro.recorder.audio.VoiceVisualFrame
import ec.ciensalud.pro.recorder.hardware.BatteryAssuranceTier
import ec.ciensalud.pro.recorder.hardware.ConsultationAssuranceReport
import ec.ciensalud.pro.recorder.hardware.StorageAssuranceLevel
import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object MandilRuntimeCoordinator {

    /**
     * These `lateinit` members must be assigned before any method that reads them. Methods that do
     * not call `ensureInitialized` first, such as `inspectEncounterTranscripts`, would otherwise
     * throw `UninitializedPropertyAccessException`.
     */
    internal lateinit var vault: BlackBoxEncounterVault
    internal lateinit var audioManager: AndroidPocketAudioCaptureManager
    private lateinit var liveTranscriber: LiveSpeechTranscriber

    /**
     * This flag is read by `onSystemEmergencyShutdown` to choose between the live components and a
     * temporary vault.
     */
    @Volatile
    private var initialized = false
    /**
     * This is the time of the last slice that was allowed to trigger a live upload. The saver tier
     * throttles against it.
     */
    private var lastLiveUploadEpochMs = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tickerJob: Job? = null
    private var playbackThread: Thread? = null
    private var playbackTrack: AudioTrack? = null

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
                            operatorDetailMessage = "Grabación maestra vacía."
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
        liveTranscriber.stopSession(sealSync = true)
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
            SyncOutboxWorker.enqueueConnectedSync(appCtx)
            refreshVaultLists(localEncounterKey)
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
            while (isActive) {
                postTelemetrySnapshotAsync(appCtx)
                delay(1000L)
            }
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
            liveTranscriber.stopSession(sealSync = true)
            // A checkpoint is sealed under the `"emergency_sealed"` state after capture stops.
            // Telemetry is halted, and transcripts are read after the seal so that the synopsis
            // reflects the sealed content.
            val manifest = vault.sealCheckpointNow(locKey, sealState = "emergency_sealed")
            tickerJob?.cancel()
            val transcripts = vault.readLocalTranscripts(locKey)
            val synopsis = ClinicalTranscriptConsolidator.consolidate(transcripts, false)
            // Recording fields are reset, but `activeLocalEncounterKey` and the sealed manifest
            // are kept, so the encounter stays selected with a pending-retry sync state.
            _uiState.update {
                it.copy(
                    liveSessionId = null,
                    isRecording = false,
                    recordingStartedEpochMs = 0L,
                    liveTranscriptText = "",
                    isPaused = false,
                    isLiveStreaming = false,
                    isFinalizing = false,
                    lastSealedSliceId = null,
                    activeLocalEncounterKey = locKey,
                    activeMasterManifest = manifest,
                    syncState = VaultSyncState.PENDING_UPLOAD_RETRY,
                    transcripts = transcripts,
                    clinicalSynopsis = synopsis,
                    vaultManifests = vault.listAllManifests(),
                    pulseLevel = 0f,
                    bars = VoiceVisualFrame.SILENT.bars,
                    operatorDetailMessage = "Sellado automático de emergencia ejecutado (batería/disco crítico). Cero datos perdidos."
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
                    operatorDetailMessage = "Auto-compresión 4:1 (${newCodec.labelEs}) activada para asegurar toda la consulta."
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
}
