/*
 * Drains audio chunks held in the local encounter vault to the backend, one encounter at a time
 * from oldest to newest. Offline-recorded encounters without server ids are first reconciled so
 * that they get an encounter and a session, and the vault manifest is rebound to them. The
 * server's encounter detail is then read so that transcripts the server already holds for the same
 * capture are adopted and not uploaded again. Every other pending chunk is decrypted and uploaded,
 * and each accepted chunk is marked synced in the vault. A revoked credential aborts the whole run
 * at once, and a single mutex keeps runs from overlapping.
 */
package ec.ciensalud.pro.recorder.sync

import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptProcessor
import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.UploadAckReceipt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reconciliación determinista: encuentro vault ↔ sesiones backend.
 * Principio único de ejecución simultánea: [drainMutex] serializa [reconcileAndDrainAll].
 */
object VaultOutboxReconciler {
    /**
     * syncedNewChunks counts both adopted and uploaded chunks. remainingPendingChunks adds up what
     * is still pending in the encounters that were visited or skipped. credentialsRevoked tells
     * the caller to stop retrying with these credentials.
     */
    data class DrainSummary(
        val syncedNewChunks: Int,
        val remainingPendingChunks: Int,
        val hadTransientFailure: Boolean,
        val credentialsRevoked: Boolean,
    )

    /**
     * @param onlyEncounterKey Si no es nulo, drena solo ese encuentro (clave local o id de servidor).
     * @param patientCache Caché local de pacientes para pistas de medicamentos al depurar transcripción.
     */
    suspend fun reconcileAndDrainAll(
        vault: BlackBoxEncounterVault,
        apiClient: CompanionApiClient,
        creds: CompanionCredentials,
        onlyEncounterKey: String? = null,
        patientCache: CompanionPatientCacheStore? = null,
    ): DrainSummary = drainMutex.withLock {
        /**
         * The coroutine Mutex is not reentrant, so calling reconcileAndDrainAll from inside this
         * block would suspend forever; a concurrent caller waits until the current run ends.
         */
        withContext(Dispatchers.IO) {
            // The check runs before any vault or network access, so a bad credential format
            // returns zero counts and leaves the vault untouched.
            if (!creds.hasValidSignedFormat) {
                return@withContext DrainSummary(0, 0, false, credentialsRevoked = true)
            }
            var synced = 0
            var pendingAfter = 0
            var transientFailure = false

            // A key matches either the local key or the server id, so a caller may pass either
            // one; sorting by creation time drains older encounters first.
            val rawManifests = vault.listAllManifests()
                .filter { m ->
                    onlyEncounterKey == null ||
                        m.localEncounterKey == onlyEncounterKey ||
                        m.serverEncounterId == onlyEncounterKey
                }
                .sortedBy { it.createdAtEpochMs }
            for (startManifest in rawManifests) {
                // Reconciliation replaces this with the rebound manifest, and every later step
                // reads the server ids from it.
                var manifest = startManifest
                val pending = vault.listPendingChunks(manifest.localEncounterKey)
                // Offline-autonomous encounters go on even with nothing pending so that they can
                // still be bound to the server.
                if (pending.isEmpty() && !manifest.isOfflineAutonomous) {
                    continue
                }
                // Sin chunks pendientes y ya vinculado al servidor: nada que hacer.
                if (pending.isEmpty() &&
                    manifest.isOfflineAutonomous &&
                    !manifest.serverEncounterId.isNullOrBlank()
                ) {
                    continue
                }

                // Both ids are needed to upload. Encounters that are not offline-autonomous cannot
                // be reconciled here, so their pending chunks are counted and left for a later
                // run.
                if (manifest.serverEncounterId.isNullOrBlank() || manifest.serverSessionId.isNullOrBlank()) {
                    if (!manifest.isOfflineAutonomous) {
                        pendingAfter += pending.size
                        continue
                    }
                    when (
                        val reconc = apiClient.reconcileOfflineEncounter(
                            creds,
                            manifest.localEncounterKey,
                            manifest.offlineMode,
                            manifest.offlinePatientIdentifier,
                            manifest.offlinePatientNameHint,
                        )
                    ) {
                        is ApiOutcome.Ok -> {
                            // Binding persists the server ids in the vault, so later runs skip
                            // reconciliation for this encounter.
                            manifest = vault.bindReconciledServerEncounter(
                                manifest.localEncounterKey,
                                reconc.value.encounterId,
                                reconc.value.sessionId,
                            )
                            // The active-encounter pointer is published only while the local
                            // recording is still running or paused.
                            if (manifest.status == "recording" ||
                                manifest.status == "paused"
                            ) {
                                apiClient.publishActiveEncounterPointer(creds, reconc.value.encounterId)
                            }
                        }

                        is ApiOutcome.UnauthorizedRevoked ->
                            return@withContext DrainSummary(synced, pendingAfter + pending.size, false, credentialsRevoked = true)
                        is ApiOutcome.TransientFailure ->
                            {
                                // The encounter is left as it is and the run moves to the next
                                // one; its chunks stay pending for a retry.
                                pendingAfter += pending.size
                                transientFailure = true
                                continue
                            }
                        is ApiOutcome.Conflict ->
                            {
                                // A conflict is handled like a transient failure: the chunks are
                                // counted and the encounter is retried on a later drain.
                                pendingAfter += pending.size
                                transientFailure = true
                                continue
                            }
                    }
                }

                // These guard against null ids even after binding, and skip the encounter without
                // counting its chunks.
                val encounterId = manifest.serverEncounterId ?: continue
                val sessionId = manifest.serverSessionId ?: continue

                // Maps a chunk sequence to the segment id and text the server already holds for
                // this capture.
                val existingTranscripts = HashMap<Int, Pair<String, String>>()
                when (val detailOutcome = apiClient.fetchEncounterDetail(creds, encounterId)) {
                    is ApiOutcome.Ok -> {
                        // Only open encounters accept chunks; others are skipped and their pending
                        // chunks are not counted.
                        if (detailOutcome.value.status != "open") {
                            continue
                        }
                        detailOutcome.value.transcripts.forEach { row ->
                            val seq = row.sequence
                            // Rows from another capture or without a sequence are ignored, so
                            // adoption needs the same capture id and the same chunk index.
                            if (row.captureId == manifest.captureId && seq != null) {
                                existingTranscripts[seq] = row.segmentId to row.text
                            }
                        }
                    }
                    is ApiOutcome.UnauthorizedRevoked ->
                        return@withContext DrainSummary(synced, pendingAfter + pending.size, false, credentialsRevoked = true)
                    is ApiOutcome.Conflict -> {
                        // A 404 skips the encounter. Any other conflict status falls through with
                        // an empty map, so every pending chunk is uploaded.
                        if (detailOutcome.httpStatus == 404) {
                            continue
                        }
                    }
                    is ApiOutcome.TransientFailure -> {
                        transientFailure = true
                        // The pending list is read again here, after any binding done above.
                        pendingAfter += vault.listPendingChunks(manifest.localEncounterKey).size
                        continue
                    }
                }

                // The patient is looked up only in with_patient mode, using the identifier or else
                // the name hint. It is null when there is no cache, the query is blank or nothing
                // matches.
                val patientHit = when {
                    manifest.offlineMode != "with_patient" -> null
                    else -> {
                        val q = manifest.offlinePatientIdentifier.orEmpty().ifBlank {
                            manifest.offlinePatientNameHint.orEmpty()
                        }
                        if (q.isNotBlank()) patientCache?.searchLocal(q)?.firstOrNull() else null
                    }
                }
                // Hints are computed once per encounter and passed with every chunk marked synced
                // with transcript text.
                val patientHintsForTranscriptCleanup =
                    ClinicalTranscriptProcessor.extractPatientMedicationHints(patientHit)

                // The list is read fresh here and not taken from the earlier pending list.
                for (chunk in vault.listPendingChunks(manifest.localEncounterKey)) {
                    val seq = chunk.envelope.chunkIndex
                    val adopt = existingTranscripts[seq]
                    // Adoption marks the chunk synced with the server's own text and a 200 status
                    // without uploading. A blank segment id falls back to the capture id and
                    // index, for example "cap_s3".
                    if (adopt != null) {
                        vault.markChunkSyncedRetainingMaster(
                            manifest.localEncounterKey,
                            seq,
                            UploadAckReceipt(
                                encounterId = encounterId,
                                sessionId = sessionId,
                                httpStatus = 200,
                                serverReceiptId = adopt.first.ifBlank { "${manifest.captureId}_s$seq" },
                                clinicalAcceptance = false,
                            ),
                            adopt.second,
                            patientHintsForTranscriptCleanup,
                        )
                        synced++
                        continue
                    }
                    // A chunk that fails to decrypt is skipped without incrementing its attempt
                    // counter. It stays pending and is counted below.
                    val plain = try {
                        vault.decryptChunkBytesForUpload(manifest.localEncounterKey, seq)
                    } catch (_: Throwable) {
                        continue
                    }
                    val wavBytes = plain.second
                    // The counter is incremented before the upload, so each try gets a distinct
                    // segment id: capture "cap", sequence 3, third attempt gives "cap_s3_a3".
                    val attempt = vault.incrementChunkAttempt(manifest.localEncounterKey, seq)
                    val segmentId = "${manifest.captureId}_s${seq}_a$attempt"
                    // An unknown codec wire id is uploaded as 16 kHz PCM WAV.
                    val mode = CaptureCodecMode.entries.firstOrNull { it.wireId == chunk.envelope.codecWireId }
                        ?: CaptureCodecMode.PCM_WAV_16K
                    when (
                        val ack = apiClient.uploadAudioChunk(
                            creds,
                            sessionId,
                            segmentId,
                            manifest.captureId,
                            seq,
                            chunk.envelope.startMs,
                            mode.mimeType,
                            mode.fileExtension,
                            wavBytes,
                        )
                    ) {
                        is ApiOutcome.Ok -> {
                            // Stores the server's receipt segment id and the verbatim text, along
                            // with the patient hints.
                            vault.markChunkSyncedRetainingMaster(
                                manifest.localEncounterKey,
                                seq,
                                UploadAckReceipt(
                                    encounterId = encounterId,
                                    sessionId = sessionId,
                                    httpStatus = 200,
                                    serverReceiptId = ack.value.receiptSegmentId,
                                    clinicalAcceptance = false,
                                ),
                                ack.value.verbatimSegmentText,
                                patientHintsForTranscriptCleanup,
                            )
                            synced++
                        }
                        is ApiOutcome.UnauthorizedRevoked ->
                            return@withContext DrainSummary(synced, pendingAfter + vault.listPendingChunks(manifest.localEncounterKey).size, false, credentialsRevoked = true)
                        is ApiOutcome.Conflict -> {
                            // An empty transcription still counts as synced. The chunk gets empty
                            // text, a receipt such as "silent_cap_s3_a3" recorded with status 200
                            // (the vault accepts no other), and no patient hints are passed.
                            if (ack.errorCode == "transcription_empty") {
                                vault.markChunkSyncedRetainingMaster(
                                    manifest.localEncounterKey,
                                    seq,
                                    UploadAckReceipt(
                                        encounterId = encounterId,
                                        sessionId = sessionId,
                                        httpStatus = 200,
                                        serverReceiptId = "silent_$segmentId",
                                        clinicalAcceptance = false,
                                    ),
                                    verbatimSegmentText = "",
                                )
                                synced++
                                continue
                            }
                            // Any other conflict stops this encounter's remaining chunks, which
                            // stay pending and are counted below.
                            transientFailure = true
                            break
                        }
                        is ApiOutcome.TransientFailure -> {
                            // Handles the same empty-transcription case when it arrives as a
                            // transient failure, recorded with status 200 as above.
                            if (ack.message == "transcription_empty") {
                                vault.markChunkSyncedRetainingMaster(
                                    manifest.localEncounterKey,
                                    seq,
                                    UploadAckReceipt(
                                        encounterId = encounterId,
                                        sessionId = sessionId,
                                        httpStatus = 200,
                                        serverReceiptId = "silent_$segmentId",
                                        clinicalAcceptance = false,
                                    ),
                                    verbatimSegmentText = "",
                                )
                                synced++
                                continue
                            }
                            transientFailure = true
                            break
                        }
                    }
                }

                // This counts whatever is still pending after the loop, including chunks that were
                // skipped or left after a break.
                pendingAfter += vault.listPendingChunks(manifest.localEncounterKey).size
            }
            // The run ends with revoked false.
            DrainSummary(synced, pendingAfter, transientFailure, credentialsRevoked = false)
        }
    }

    /**
     * One mutex for the whole object, so only one drain runs in the process at a time, whatever
     * vault or client it is given.
     */
    private val drainMutex = Mutex()
}
