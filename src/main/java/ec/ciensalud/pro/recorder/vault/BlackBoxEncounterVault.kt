/*
 * Keeps one on-device directory per encounter under encountersDir. Each directory holds a
 * manifest.json, a chunks_ledger.json, encrypted upload chunks under chunks/, an encrypted
 * transcripts.enc and one append-only master audio file of AES-GCM frames. One active session at a
 * time owns the open master stream: PCM enters through appendMasterPcm, fills a two-second RAM
 * buffer and is flushed as an authenticated frame. VAD slices are sealed separately into
 * hash-chained chunks that uploads read back and later mark as synced. Every public method holds
 * lock, and most writes rebuild the manifest counters from the ledger and master file.
 */
package ec.ciensalud.pro.recorder.vault

import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptProcessor
import ec.ciensalud.pro.recorder.audio.VadSpeechSlice
import ec.ciensalud.pro.recorder.audio.WavAndImaAdpcmCodec
import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vault local por consulta médica:
 *
 * - Audio maestro continuo de respaldo (append-only frames AES-GCM).
 * - Chunks cifrados encadenados criptográficamente para subida (sellado en tiempo real con VAD).
 * - Transcripción local verbatim persistente tras el ACK estricto.
 * - Chunks pendientes jamás se borran sin purge explícito.
 * - Reconstrucción local del audio maestro antes y después de subir.
 */
class BlackBoxEncounterVault(
    private val rootDir: File,
    private val crypto: AesGcmVaultCrypto = AesGcmVaultCrypto(),
    private val sampleRateHz: Int = 16000
) {

    /**
     * Single monitor guarding every public method and the open master stream; the Locked helpers
     * assume the caller already holds it. JVM monitors are reentrant, so
     * sealAllActiveForEmergencyShutdown can call sealCheckpointNow while holding it.
     */
    private val lock = Any()
    /**
     * Created when the vault is built. Each encounter is a subdirectory named by sanitizeKey, so
     * listAllManifests and the purge treat every subdirectory with a readable manifest as an
     * encounter.
     */
    private val encountersDir = File(rootDir, "encounters").apply { mkdirs() }

    /**
     * At most one master stream is open across all encounters. Opening another encounter flushes
     * and closes this one first, and sealCheckpointNow clears it.
     */
    private var activeSession: ActiveMasterSession? = null

    /**
     * Holds the open append stream and the RAM buffer for one encounter. nextFrameIndex starts at
     * the count of verified frames on disk, so new frames continue the numbering that each frame's
     * AAD binds. accumulatedSamples is how much of pcmFrameAccumulator holds unflushed audio.
     */
    private class ActiveMasterSession(
        val localKey: String,
        val encDir: File,
        val masterStream: FileOutputStream,
        val masterDataOut: DataOutputStream,
        var nextFrameIndex: Int,
        var codecMode: CaptureCodecMode,
        val pcmFrameAccumulator: ShortArray,
        var accumulatedSamples: Int = 0
    )

    companion object {
        /**
         * Written at the start of every frame. The tail repair and the reconstruction both stop at
         * the first position where these four bytes do not match.
         */
        private val FRAME_MAGIC = byteArrayOf(0x43, 0x53, 0x42, 0x31) // "CSB1" frame magic
        /**
         * Each encounter directory holds exactly one master file with this name, always opened in
         * append mode.
         */
        private const val MASTER_FILE_NAME = "master_audio.csbox"
    }

    /**
     * Inicia o reanuda una sesión de grabación encriptada para una consulta médica específica.
     */
    fun openOrResumeEncounter(
        localEncounterKey: String,
        serverEncounterId: String?,
        serverSessionId: String?,
        professionalId: String,
        patientBadge: String,
        isOfflineAutonomous: Boolean = false,
        offlineMode: String = "with_patient",
        offlinePatientIdentifier: String = "",
        offlinePatientNameHint: String = "",
        initialCodec: CaptureCodecMode = CaptureCodecMode.PCM_WAV_16K
    ): VaultEncounterManifest {
        synchronized(lock) {
            // Every key passes through sanitizeKey before use, so the directory, the session key
            // and the AAD strings all use the cleaned form.
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey).apply { mkdirs() }
            File(dir, "chunks").mkdirs()
            val now = System.currentTimeMillis()

            // A missing or unparsable manifest yields null and starts a fresh manifest here. Any
            // master file and ledger already in the directory are kept and re-read below.
            var manifest = readManifestInternal(dir)
            if (manifest == null) {
                // captureId is drawn once per new manifest: 'cap_' plus the first 20 hex
                // characters of a random UUID with dashes removed. It is part of every chunk's
                // AAD, so it must not change for an existing encounter.
                manifest = VaultEncounterManifest(
                    localEncounterKey = cleanKey,
                    serverEncounterId = serverEncounterId,
                    serverSessionId = serverSessionId,
                    professionalId = professionalId.ifBlank { "professional_local" },
                    captureId = "cap_" + UUID.randomUUID().toString().replace("-", "").take(20),
                    patientBadge = patientBadge.takeIf { it.isNotBlank() }
                        ?: if (isOfflineAutonomous) "CONTINGENCIA-OFFLINE" else "PAC-ACTIVO",
                    isOfflineAutonomous = isOfflineAutonomous,
                    offlineMode = offlineMode,
                    offlinePatientIdentifier = offlinePatientIdentifier,
                    offlinePatientNameHint = offlinePatientNameHint,
                    status = "recording",
                    activeCodecWireId = initialCodec.wireId,
                    masterEncryptedBytes = 0L,
                    masterFramesCommitted = 0,
                    totalDurationMs = 0L,
                    totalChunksSealed = 0,
                    syncedChunksCount = 0,
                    pendingChunksCount = 0,
                    lastChainHashHex = "GENESIS",
                    physicalExamMarkers = 0,
                    isPhysicalExamActive = false,
                    activePhysicalExamStartedAtMs = null,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            } else {
                // Resuming keeps the stored server ids and badge when the caller passes null or
                // blank values, and keeps captureId and all counters. Only status returns to
                // recording and the codec to initialCodec.
                manifest = manifest.copy(
                    serverEncounterId = serverEncounterId ?: manifest.serverEncounterId,
                    serverSessionId = serverSessionId ?: manifest.serverSessionId,
                    patientBadge = patientBadge.takeIf { it.isNotBlank() } ?: manifest.patientBadge,
                    status = "recording",
                    activeCodecWireId = initialCodec.wireId,
                    updatedAtEpochMs = now
                )
            }
            // Persisted before touching the master stream, so a crash below still leaves a
            // manifest that marks the encounter as recording.
            writeManifestAtomic(dir, manifest)

            // Cerrar sesión abierta previa si existiera para liberar el descriptor
            closeActiveSessionLocked(flushPartial = true)
            // The flush may have added duration to this manifest on disk.
            manifest = readManifestInternal(dir) ?: manifest

            // Abrir stream de audio maestro en modo persistente (append)
            val masterFile = File(dir, MASTER_FILE_NAME)
            // Must run before the append stream opens. It drops any partly written frame at the
            // tail, and its count becomes the next frame index. Without it, new frames would land
            // after garbage, and the readers, which stop at the first bad frame, would never reach
            // them.
            val lastVerifiedFrame = repairTruncatedMasterTail(masterFile, manifest.localEncounterKey)

            // Append mode keeps every committed frame. The stream belongs to the session and is
            // closed only by closeActiveSessionLocked.
            val fos = FileOutputStream(masterFile, true)
            val dos = DataOutputStream(fos)
            // At the default 16000 Hz this is 32000 samples, and a frame is flushed each time the
            // buffer fills.
            val accumulator = ShortArray(sampleRateHz * 2) // 2 segundos de acumulado en RAM

            activeSession = ActiveMasterSession(
                localKey = manifest.localEncounterKey,
                encDir = dir,
                masterStream = fos,
                masterDataOut = dos,
                nextFrameIndex = lastVerifiedFrame,
                codecMode = initialCodec,
                pcmFrameAccumulator = accumulator
            )

            // Recalibrar manifest por si quedó desfasado el offset del archivo
            manifest = manifest.copy(
                masterFramesCommitted = lastVerifiedFrame
            )
            // The recount rewrites the manifest, so frames committed, byte size and chunk counts
            // on disk match what this session starts from.
            return recomputeManifestCountsLocked(dir, manifest)
        }
    }

    /**
     * Changes the codec for later master frames of the active session only. Nothing happens when
     * no session is open, when the key is another encounter's, or when the codec is unchanged.
     */
    fun switchActiveCodecInFlight(localEncounterKey: String, newCodec: CaptureCodecMode) {
        synchronized(lock) {
            val session = activeSession ?: return
            if (session.localKey != sanitizeKey(localEncounterKey)) return
            if (session.codecMode == newCodec) return

            // Vaciar lo acumulado con el códec anterior
            flushMasterAccumulatorLocked(session)

            // Cambiar códec
            session.codecMode = newCodec

            // The flush above keeps each frame to a single codec flag, which reconstructMasterPcm
            // reads back frame by frame. The manifest only records the wire id; if the manifest is
            // missing the switch still applies.
            val manifest = readManifestInternal(session.encDir)
            if (manifest != null) {
                writeManifestAtomic(session.encDir, manifest.copy(
                    activeCodecWireId = newCodec.wireId,
                    updatedAtEpochMs = System.currentTimeMillis()
                ))
            }
        }
    }

    /**
     * Escribe tramas de 16-bit PCM en el audio maestro continuo de respaldo.
     * Agrupa los frames en bloques de 2 segundos y los cifra con AES-GCM.
     */
    fun appendMasterPcm(
        localEncounterKey: String,
        pcmSamples: ShortArray,
        length: Int = pcmSamples.size
    ) {
        synchronized(lock) {
            val session = activeSession ?: return
            // Samples for any key other than the active session's are dropped silently, as are
            // zero or negative lengths.
            if (session.localKey != sanitizeKey(localEncounterKey) || length <= 0) return

            // Copies in pieces so that a call larger than the free room flushes midway. Example
            // with a 32000-sample buffer already holding 30000 samples and 5000 new ones: 2000 are
            // copied, the buffer flushes as one frame, and the remaining 3000 start the next
            // buffer.
            var index = 0
            while (index < length) {
                val roomLeft = session.pcmFrameAccumulator.size - session.accumulatedSamples
                val copyLen = minOf(roomLeft, length - index)
                System.arraycopy(pcmSamples, index, session.pcmFrameAccumulator, session.accumulatedSamples, copyLen)
                session.accumulatedSamples += copyLen
                index += copyLen

                // Only a full buffer triggers a flush here. A partial buffer waits for a codec
                // switch, a session close or reconstructMasterPcm.
                if (session.accumulatedSamples >= session.pcmFrameAccumulator.size) {
                    flushMasterAccumulatorLocked(session)
                }
            }
        }
    }

    /**
     * Turns the buffered samples into one encrypted frame, appends it to the master file, syncs it
     * to storage and then updates the manifest counters. The caller holds lock, and an empty
     * buffer writes nothing.
     */
    private fun flushMasterAccumulatorLocked(session: ActiveMasterSession) {
        val count = session.accumulatedSamples
        if (count <= 0) return

        // ADPCM frames get codec flag 1 and all others flag 0. Readers use this flag to pick the
        // decoder.
        val isAdpcm = session.codecMode == CaptureCodecMode.ADPCM_IMA_16K
        val codecFlag = if (isAdpcm) 1 else 0

        // Preparar bytes a cifrar
        val rawBytes = if (isAdpcm) {
            // Copied because the encoder takes a whole array and the buffer may be only partly
            // filled.
            val frame = session.pcmFrameAccumulator.copyOfRange(0, count)
            WavAndImaAdpcmCodec.encodeRawImaAdpcmBlocks(frame)
        } else {
            WavAndImaAdpcmCodec.shortsToLittleEndianBytes(session.pcmFrameAccumulator, count)
        }

        // The index is read before writing and advanced once per frame, so frames are numbered 0,
        // 1, 2 in file order.
        val frameIdx = session.nextFrameIndex
        session.nextFrameIndex++

        // Se cifra con AAD para evitar manipulación o reordenamiento
        val aadStr = "${session.localKey}:master:$frameIdx:$codecFlag:$count"
        // Binds key, frame index, codec flag and sample count. A frame moved to another file, or
        // with a changed header field, fails decryption in the readers, which rebuild this same
        // string from the header.
        val aad = aadStr.toByteArray(Charsets.UTF_8)

        val blob = crypto.encrypt(rawBytes, aad)

        // Escribir a disco secuencial: MAGIC(4) | FRAME_IDX(4) | CODEC(1) | SAMPLES(4) | IV_LEN(1) | CIPHER_LEN(4) | IV | CIPHER
        session.masterDataOut.write(FRAME_MAGIC)
        // DataOutputStream writes ints big-endian, matching the DataInputStream readers. The fixed
        // header before the IV is 18 bytes.
        session.masterDataOut.writeInt(frameIdx)
        session.masterDataOut.writeByte(codecFlag)
        session.masterDataOut.writeInt(count)
        session.masterDataOut.writeByte(blob.iv.size)
        session.masterDataOut.writeInt(blob.ciphertextWithTag.size)
        session.masterDataOut.write(blob.iv)
        session.masterDataOut.write(blob.ciphertextWithTag)
        // The flush and fd.sync push the frame to storage before the manifest counts it, so a
        // crash can leave at most a torn last frame, which the tail repair cuts off.
        session.masterDataOut.flush()
        session.masterStream.fd.sync()

        // Resetear acumulador
        session.accumulatedSamples = 0

        // Refrescar métricas en el manifest
        val manifest = readManifestInternal(session.encDir)
        // A missing manifest skips the metric update, but the frame stays written. The next open
        // recounts size and frame count, though not duration.
        if (manifest != null) {
            // Integer milliseconds: a full 32000-sample frame at 16000 Hz adds 2000 ms and an
            // 8000-sample partial flush adds 500 ms. Remainders below one millisecond are dropped.
            val durationAdded = (count * 1000L / sampleRateHz)
            writeManifestAtomic(session.encDir, manifest.copy(
                masterEncryptedBytes = File(session.encDir, MASTER_FILE_NAME).length(),
                masterFramesCommitted = session.nextFrameIndex,
                totalDurationMs = manifest.totalDurationMs + durationAdded,
                updatedAtEpochMs = System.currentTimeMillis()
            ))
        }
    }

    /**
     * Flushes a partial buffer when asked, then always closes both streams and clears
     * activeSession. Errors from the flush or the closes are swallowed, so callers go on even if
     * the last partial frame could not be written.
     */
    private fun closeActiveSessionLocked(flushPartial: Boolean) {
        val session = activeSession ?: return
        try {
            if (flushPartial && session.accumulatedSamples > 0) {
                flushMasterAccumulatorLocked(session)
            }
        } catch (_: Throwable) { } finally {
            try { session.masterDataOut.close() } catch (_: Throwable) { }
            try { session.masterStream.close() } catch (_: Throwable) { }
            activeSession = null
        }
    }

    /**
     * Repara el archivo maestro si quedó con una trama truncada al apagar el teléfono.
     * Devuelve la cantidad de tramas íntegras confirmadas.
     */
    private fun repairTruncatedMasterTail(masterFile: File, cleanKey: String): Int {
        // A missing or empty file means zero frames and nothing to repair.
        if (!masterFile.exists()) return 0
        val totalLength = masterFile.length()
        if (totalLength == 0L) return 0

        var offset = 0L
        var frameIdx = 0

        // Walks frames from the start. offset counts the bytes of frames fully read and
        // authenticated, and frameIdx counts how many there are.
        DataInputStream(BufferedInputStream(FileInputStream(masterFile), 8192)).use { dis ->
            while (true) {
                val magic = ByteArray(4)
                val readCount = dis.read(magic)
                if (readCount < 0) break
                // End of file, a short read or a wrong magic ends the scan. Everything from that
                // point on is treated as tail to cut.
                if (readCount < 4 || !magic.contentEquals(FRAME_MAGIC)) break

                try {
                    val idx = dis.readInt()
                    val codecCode = dis.readUnsignedByte()
                    val samplesCnt = dis.readInt()
                    val ivLen = dis.readUnsignedByte()
                    val cipherLen = dis.readInt()

                    // Validaciones de integridad
                    if (ivLen < 12 || ivLen >= 17 || cipherLen <= 16 || cipherLen > 512_000) {
                        break
                    }

                    val iv = ByteArray(ivLen)
                    dis.readFully(iv)

                    val cipher = ByteArray(cipherLen)
                    dis.readFully(cipher)

                    // Descifrar para probar AEAD TAG validity
                    val aadStr = "$cleanKey:master:$idx:$codecCode:$samplesCnt"
                    // Decrypts only to check the tag, and the plaintext is discarded. Any failure,
                    // including an EOF from readFully on a torn frame, lands in the catch and
                    // stops the scan.
                    crypto.decrypt(iv, cipher, aadStr.toByteArray(Charsets.UTF_8))

                    // A frame's size is the 18-byte header plus IV plus ciphertext. For example, a
                    // 12-byte IV with a 64016-byte ciphertext gives 18 + 12 + 64016 = 64046 bytes.
                    offset += 4 + 4 + 1 + 4 + 1 + 4 + iv.size + cipher.size
                    frameIdx++
                } catch (_: Throwable) {
                    break
                }
            }
        }

        // Only shrinks the file; a file whose frames all verify is left as it is. The append-mode
        // channel is used only for truncate and force.
        if (offset < masterFile.length()) {
            // Recortar el archivo hasta el último frame íntegro
            FileOutputStream(masterFile, true).channel.use { chan ->
                chan.truncate(offset)
                // force(true) also syncs file metadata, so the shorter length survives a crash.
                chan.force(true)
            }
        }

        // The returned count becomes the next frame index and masterFramesCommitted.
        return frameIdx
    }

    /**
     * Sella un segmento discreto emitido por el Voice Activity Detector (VAD) como chunk cifrado.
     */
    fun sealUploadSlice(
        localEncounterKey: String,
        slice: VadSpeechSlice,
        codecMode: CaptureCodecMode
    ): StoredVaultChunk {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            // The encounter must have been opened first. An absent or unreadable manifest throws
            // instead of creating one.
            val man = readManifestInternal(dir) ?: throw IllegalStateException("vault_encounter_not_initialized:$cleanKey")

            // Convertir el recorte de VAD a WAV
            val wavFile = WavAndImaAdpcmCodec.encodeWav(slice.pcmSamples, sampleRateHz, codecMode)
            // The hash covers the encoded WAV bytes, which are what gets encrypted and uploaded,
            // so decryptChunkBytesForUpload can check it again after decryption.
            val sha256 = AesGcmVaultCrypto.sha256Hex(wavFile)

            val ledger = readChunkLedgerLocked(dir).toMutableList()
            val lastChunk = ledger.lastOrNull { it.envelope.chunkIndex < slice.sequence }
            // The previous link is the chain hash of the highest chunkIndex below this sequence,
            // or GENESIS for the first chunk. Verification walks the ledger in chunkIndex order,
            // so a chain verifies only when slices are sealed in increasing sequence order.
            val prevChainHash = lastChunk?.envelope?.chainHashHex ?: "GENESIS"

            // Generar chainHash criptográfico encadenado: SHA256(prev_chain + ":" + sha256 + ":" + chunk_idx)
            val hashedChainInput = "$prevChainHash:$sha256:${slice.sequence}"
            // For a first slice with sequence 0, the input is 'GENESIS:' followed by the WAV hash
            // and ':0'.
            val chainHashHex = AesGcmVaultCrypto.sha256Hex(hashedChainInput.toByteArray(Charsets.UTF_8))

            // Ties the ciphertext to key, captureId, sequence and WAV hash.
            // decryptChunkBytesForUpload rebuilds this from the manifest and ledger, so none of
            // these values may change after sealing.
            val aadStr = "$cleanKey:${man.captureId}:${slice.sequence}:$sha256"
            val aad = aadStr.toByteArray(Charsets.UTF_8)
            val packedCipher = crypto.encryptPacked(wavFile, aad)

            val chunksDir = File(dir, "chunks")
            // Zero-padded to six digits, so sequence 42 becomes seq_000042.enc. Sealing the same
            // sequence again overwrites the same file.
            val chunkFile = File(chunksDir, String.format("seq_%06d.enc", slice.sequence))
            // Written and synced before the ledger refers to it, so the ledger does not point at a
            // file that was only partly written.
            writeBytesAtomicWithFsync(chunkFile, packedCipher)

            val activeExamPhase = if (man.isPhysicalExamActive) "physical_exam" else "interview"
            // During an exam the chunk is tagged with the current marker count, at least 1;
            // outside an exam the index is 0.
            val activeExamIdx = if (man.isPhysicalExamActive) man.physicalExamMarkers.coerceAtLeast(1) else 0

            // Without a server id the cleaned local key goes into encounterId.
            // bindReconciledServerEncounter later overwrites both ids on every chunk.
            val envelope = AudioChunkEnvelope(
                encounterId = man.serverEncounterId ?: cleanKey,
                professionalId = man.professionalId,
                sessionId = man.serverSessionId ?: "",
                captureId = man.captureId,
                chunkIndex = slice.sequence,
                startMs = slice.startMs,
                durationMs = slice.durationMs,
                codecWireId = codecMode.wireId,
                sha256Hex = sha256,
                prevChainHashHex = prevChainHash,
                chainHashHex = chainHashHex,
                clinicalPhase = activeExamPhase,
                physicalExamIndex = activeExamIdx,
                createdAtEpochMs = System.currentTimeMillis()
            )

            val stored = StoredVaultChunk(
                envelope = envelope,
                encryptedFilePath = chunkFile.absolutePath,
                synced = false,
                attemptCount = 0,
                serverReceiptId = null
            )

            // A slice whose sequence already exists replaces the old entry, and the new entry
            // starts unsynced with zero attempts.
            ledger.removeAll { it.envelope.chunkIndex == slice.sequence }
            ledger.add(stored)
            ledger.sortBy { it.envelope.chunkIndex }
            writeChunkLedgerAtomic(dir, ledger)

            // Passes the new chain hash, but the recount takes lastChainHashHex from the ledger's
            // last entry whenever the ledger has entries.
            recomputeManifestCountsLocked(dir, man.copy(lastChainHashHex = chainHashHex))
            return stored
        }
    }

    /**
     * Desencripta los bytes del chunk listo para subirse al servidor.
     */
    fun decryptChunkBytesForUpload(localEncounterKey: String, sequence: Int): Pair<StoredVaultChunk, ByteArray> {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            val manifest = readManifestInternal(dir) ?: throw IllegalStateException("vault_manifest_missing")
            val stored = readChunkLedgerLocked(dir).firstOrNull { it.envelope.chunkIndex == sequence }
                ?: throw IllegalStateException("vault_chunk_missing:$sequence")

            // The path stored in the ledger is absolute, so the chunk must still be at the path it
            // was written to.
            val encBytes = File(stored.encryptedFilePath).readBytes()
            val aadStr = "$cleanKey:${manifest.captureId}:${stored.envelope.chunkIndex}:${stored.envelope.sha256Hex}"
            val aad = aadStr.toByteArray(Charsets.UTF_8)
            // A wrong key, or a changed captureId, sequence or stored hash, makes GCM
            // authentication fail here before the hash check runs.
            val plain = crypto.decryptPacked(encBytes, aad)

            // A second check after decryption: the plaintext must still hash to the value recorded
            // at sealing time.
            val check = AesGcmVaultCrypto.sha256Hex(plain)
            if (check != stored.envelope.sha256Hex) {
                throw IllegalStateException("vault_chunk_sha256_tampered")
            }

            return Pair(stored, plain)
        }
    }

    /**
     * Raises the upload attempt counter and returns the new value. An unknown sequence returns 1
     * without writing anything.
     */
    fun incrementChunkAttempt(localEncounterKey: String, sequence: Int): Int {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            val ledger = readChunkLedgerLocked(dir).toMutableList()
            val idx = ledger.indexOfFirst { it.envelope.chunkIndex == sequence }
            if (idx < 0) return 1
            val next = ledger[idx].attemptCount + 1
            ledger[idx] = ledger[idx].copy(attemptCount = next)
            writeChunkLedgerAtomic(dir, ledger)
            return next
        }
    }

    /**
     * Marca un chunk como sincronizado tras ACK del servidor (Zero-Loss + transcripción local persistente).
     */
    fun markChunkSyncedRetainingMaster(
        localEncounterKey: String,
        sequence: Int,
        receipt: UploadAckReceipt,
        verbatimSegmentText: String? = null,
        patientMedicationHints: Set<String> = emptySet()
    ): VaultEncounterManifest {
        synchronized(lock) {
            // Refuses any receipt that does not report server verification, before anything on
            // disk is touched.
            if (!receipt.isServerVerified) throw IllegalArgumentException("invalid_server_ack_receipt")
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            val manifest = readManifestInternal(dir) ?: throw IllegalStateException("vault_manifest_missing")
            val ledger = readChunkLedgerLocked(dir).toMutableList()
            // A sequence missing from the ledger is not an error. No chunk is marked, both times
            // stay 0, and the transcript text is still stored.
            val idx = ledger.indexOfFirst { it.envelope.chunkIndex == sequence }
            var chunkStartMs = 0L
            var chunkEndMs = 0L
            var phaseLabel = "interview"
            var examIdx = 0
            if (idx >= 0) {
                phaseLabel = ledger[idx].envelope.clinicalPhase
                examIdx = ledger[idx].envelope.physicalExamIndex
                chunkStartMs = ledger[idx].envelope.startMs
                chunkEndMs = chunkStartMs + ledger[idx].envelope.durationMs
                // Only synced and serverReceiptId change. The encrypted chunk file is not deleted
                // here, and the master file is never touched.
                ledger[idx] = ledger[idx].copy(synced = true, serverReceiptId = receipt.serverReceiptId)
                writeChunkLedgerAtomic(dir, ledger)
            }

            // Blank text leaves the transcripts alone; the sync mark above is already written.
            if (!verbatimSegmentText.isNullOrBlank()) {
                val processed = ClinicalTranscriptProcessor.processUtterance(
                    verbatimSegmentText,
                    patientMedicationHints
                )

                // The window of device ASR entries that this server text replaces starts 500 ms
                // before the chunk and ends 300 ms before its end. Example: start 10000 with
                // duration 4000 gives 9500..13700. With no ledger timing, start and end are both 0
                // and no window applies.
                val deviceLiveWindow = if (chunkEndMs > chunkStartMs) Pair(chunkStartMs - 500L, chunkEndMs - 300L) else null
                
                // Noise or empty text is not stored, but the device live entries in its window are
                // still removed.
                if (!processed.wasPureNoiseFiller && processed.cleanedText.isNotBlank()) {
                    appendTranscriptEntryLocked(
                        encDir = dir,
                        cleanKey = cleanKey,
                        entry = LocalTranscriptEntry(
                            segmentId = receipt.serverReceiptId,
                            sequence = sequence,
                            startMs = chunkStartMs,
                            endMs = maxOf(chunkStartMs, chunkEndMs),
                            text = processed.cleanedText,
                            rawVerbatimText = processed.rawVerbatimText,
                            source = "server_verbatim",
                            clinicalPhase = phaseLabel,
                            physicalExamIndex = examIdx,
                            appliedCorrections = processed.appliedCorrections,
                            clinicalAcceptance = false,
                            createdAtEpochMs = System.currentTimeMillis()
                        ),
                        replacesDeviceLiveWindow = deviceLiveWindow
                    )
                } else if (deviceLiveWindow != null) {
                    pruneDeviceLiveWindowLocked(dir, cleanKey, deviceLiveWindow)
                }
            }
            // Recounts from the ledger just written, so the synced and pending counts include this
            // ACK.
            return recomputeManifestCountsLocked(dir, manifest)
        }
    }

    /**
     * Activa / desactiva fases de examen fisico con registro automatico de timestamps en milisegundos exactos.
     */
    fun togglePhysicalExamPhase(
        localEncounterKey: String,
        elapsedMs: Long,
        startLabelEs: String = "Inicio de examen físico",
        endLabelEs: String = "Fin de examen físico"
    ): VaultEncounterManifest {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            var manifest = readManifestInternal(dir) ?: throw IllegalStateException("vault_manifest_missing")
            val now = System.currentTimeMillis()
            // Negative elapsed times are clamped to 0 for both the start and the end marker.
            val safeElapsed = elapsedMs.coerceAtLeast(0L)

            if (!manifest.isPhysicalExamActive) {
                // Iniciar examen físico
                val nextMarkerNumber = manifest.physicalExamMarkers + 1
                // Start markers use sequence 99999 + 2n for marker n, so n = 1 gives 100001 and n
                // = 2 gives 100003. segmentId carries the wall-clock time, so each start becomes a
                // new entry.
                val startEntry = LocalTranscriptEntry(
                    segmentId = "exam_start_${nextMarkerNumber}_$now",
                    sequence = 99999 + (nextMarkerNumber * 2),
                    startMs = safeElapsed,
                    endMs = safeElapsed,
                    text = "[Inicio examen físico #$nextMarkerNumber] $startLabelEs",
                    rawVerbatimText = "[Inicio examen físico #$nextMarkerNumber] $startLabelEs",
                    source = "physical_exam_marker",
                    clinicalPhase = "physical_exam",
                    physicalExamIndex = nextMarkerNumber,
                    markerAction = "start",
                    clinicalAcceptance = false,
                    createdAtEpochMs = now
                )
                appendTranscriptEntryLocked(dir, cleanKey, startEntry, null)

                // activePhysicalExamStartedAtMs is kept so that the end marker is never placed
                // before the start.
                manifest = manifest.copy(
                    physicalExamMarkers = nextMarkerNumber,
                    isPhysicalExamActive = true,
                    activePhysicalExamStartedAtMs = safeElapsed,
                    updatedAtEpochMs = now
                )
                writeManifestAtomic(dir, manifest)
            } else {
                // Cerrar examen físico actual
                manifest = closeActivePhysicalExamLocked(dir, cleanKey, manifest, safeElapsed, endLabelEs)
            }
            return manifest
        }
    }

    /**
     * Registra marcador preciso de examen fisico inyectado manualmente en el transcript local.
     */
    fun recordPhysicalExamMarker(
        localEncounterKey: String,
        elapsedMs: Long,
        labelEs: String = "Inicio de hallazgos de examen físico"
    ): VaultEncounterManifest {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            var manifest = readManifestInternal(dir) ?: throw IllegalStateException("vault_manifest_missing")

            // Uses the same marker counter as the toggle without changing whether an exam is
            // active. Closing an active exam later labels the end with the counter's value at that
            // time.
            val nextMarkerNumber = manifest.physicalExamMarkers + 1
            val now = System.currentTimeMillis()
            // Sequence is 100001 + (n - 1), so marker 3 gets 100003. elapsedMs is used as given,
            // without clamping.
            val markerEntry = LocalTranscriptEntry(
                segmentId = "exam_marker_${nextMarkerNumber}_$now",
                sequence = 100001 + (nextMarkerNumber - 1),
                startMs = elapsedMs,
                endMs = elapsedMs,
                text = "[Examen físico #$nextMarkerNumber] $labelEs",
                rawVerbatimText = "[Examen físico #$nextMarkerNumber] $labelEs",
                source = "physical_exam_marker",
                clinicalPhase = "physical_exam",
                physicalExamIndex = nextMarkerNumber,
                markerAction = "",
                clinicalAcceptance = false,
                createdAtEpochMs = now
            )
            appendTranscriptEntryLocked(dir, cleanKey, markerEntry, null)

            manifest = manifest.copy(physicalExamMarkers = nextMarkerNumber, updatedAtEpochMs = now)
            writeManifestAtomic(dir, manifest)
            return manifest
        }
    }

    private fun closeActivePhysicalExamLocked(
        encDir: File,
        cleanKey: String,
        manifest: VaultEncounterManifest,
        elapsedMs: Long,
        endLabelEs: String
    ): VaultEncounterManifest {
        if (!manifest.isPhysicalExamActive) return manifest
        // markerNumber is the closing exam's marker counter, at least 1. It feeds the id,
        // sequence, label and physicalExamIndex of the end entry.
        val markerNumber = manifest.physicalExamMarkers.coerceAtLeast(1)
        val now = System.currentTimeMillis()
        val safeElapsed = elapsedMs.coerceAtLeast(0L)
        // The end time is the later of the requested time and the recorded start, so an end
        // requested at 3000 for an exam started at 5000 is placed at 5000.
        val finalEndTime = maxOf(safeElapsed, manifest.activePhysicalExamStartedAtMs ?: 0L)

        // End markers use sequence 100000 + 2n, so exam 1 ends at 100002, just after its start at
        // 100001.
        val endEntry = LocalTranscriptEntry(
            segmentId = "exam_end_${markerNumber}_$now",
            sequence = 100000 + (markerNumber * 2),
            startMs = finalEndTime,
            endMs = finalEndTime,
            text = "[Fin examen físico #$markerNumber] $endLabelEs",
            rawVerbatimText = "[Fin examen físico #$markerNumber] $endLabelEs",
            source = "physical_exam_marker",
            clinicalPhase = "physical_exam",
            physicalExamIndex = markerNumber,
            markerAction = "end",
            clinicalAcceptance = false,
            createdAtEpochMs = now
        )
        appendTranscriptEntryLocked(encDir, cleanKey, endEntry, null)

        val updatedManifest = manifest.copy(
            isPhysicalExamActive = false,
            activePhysicalExamStartedAtMs = null,
            updatedAtEpochMs = now
        )
        // Writes the manifest and returns it, so callers must continue from the returned copy
        // rather than their earlier one.
        writeManifestAtomic(encDir, updatedManifest)
        return updatedManifest
    }

    /**
     * Persiste en local borradores transcritos de forma fuera de línea antes de recuperar conectividad.
     */
    fun appendOfflineDraftTranscript(
        localEncounterKey: String,
        sequence: Int,
        startMs: Long,
        draftText: String
    ) {
        synchronized(lock) {
            if (draftText.isBlank()) return
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            // Drafts for an encounter that was never opened are dropped silently, as are blank or
            // pure-filler texts.
            if (!dir.exists()) return

            // Processed without medication hints or previous context, unlike the device live path.
            val processed = ClinicalTranscriptProcessor.processUtterance(draftText)
            if (processed.wasPureNoiseFiller || processed.cleanedText.isBlank()) return

            val manifest = readManifestInternal(dir)
            val activeExamPhase = if (manifest != null && manifest.isPhysicalExamActive) "physical_exam" else "interview"
            val activeExamIdx = if (manifest != null && manifest.isPhysicalExamActive) manifest.physicalExamMarkers.coerceAtLeast(1) else 0

            // segmentId comes from the sequence, so a second draft with the same sequence replaces
            // the first. A server verbatim entry for that sequence later removes it.
            val entry = LocalTranscriptEntry(
                segmentId = "offline_draft_$sequence",
                sequence = sequence,
                startMs = startMs,
                endMs = startMs,
                text = processed.cleanedText,
                rawVerbatimText = processed.rawVerbatimText,
                source = "offline_draft",
                clinicalPhase = activeExamPhase,
                physicalExamIndex = activeExamIdx,
                appliedCorrections = processed.appliedCorrections,
                clinicalAcceptance = false,
                createdAtEpochMs = System.currentTimeMillis()
            )
            appendTranscriptEntryLocked(dir, cleanKey, entry, null)
        }
    }

    /**
     * Persiste en local una ráfaga inmediata de transcripción ASR del dispositivo.
     */
    fun appendDeviceLiveTranscript(
        localEncounterKey: String,
        startMs: Long,
        text: String,
        endMs: Long = startMs,
        rawVerbatimText: String = text,
        appliedCorrections: List<String> = emptyList(),
        patientMedicationHints: Set<String> = emptySet()
    ): LocalTranscriptEntry? {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            if (!dir.exists()) return null

            // Reads the full decrypted list both to find context and to number the new entry.
            val allTranscripts = readTranscriptsLocked(dir, cleanKey)
            // Context is the last non-marker entry, in start-time order, whose end lies at most 1
            // s after or 6 s before the new start. Example: a start at 20000 accepts an entry
            // ending at 16000, since 20000 - 16000 = 4000 is in -1000..6000, but not one ending at
            // 13000.
            val nearbyPrev = allTranscripts.lastOrNull { 
                it.source != "physical_exam_marker" && 
                (startMs - it.endMs) in -1000L..6000L 
            }
            val previousText = nearbyPrev?.text ?: ""

            // Raw text is preferred over text when present, so the processor starts from the
            // verbatim words.
            val processed = ClinicalTranscriptProcessor.processUtterance(
                if (rawVerbatimText.isNotBlank()) rawVerbatimText else text,
                patientMedicationHints,
                previousText
            )
            if (processed.wasPureNoiseFiller || processed.cleanedText.isBlank()) return null

            val manifest = readManifestInternal(dir)
            val activeExamPhase = if (manifest != null && manifest.isPhysicalExamActive) "physical_exam" else "interview"
            val activeExamIdx = if (manifest != null && manifest.isPhysicalExamActive) manifest.physicalExamMarkers.coerceAtLeast(1) else 0

            val liveEntryCount = allTranscripts.count { it.source == "device_live_asr" }
            // Numbered by counting existing device live entries, so the first gets 50001. Pruning
            // by server text lowers the count, so later entries can reuse a sequence; segmentId
            // stays distinct through the wall-clock time.
            val nextLiveSequence = 50001 + liveEntryCount

            // Caller corrections come first, then the processor's, with duplicates removed.
            val mergedCorrections = (appliedCorrections + processed.appliedCorrections).distinct()

            val now = System.currentTimeMillis()
            // Start is clamped to 0, and end to no earlier than the clamped start: a start of -200
            // with an end of -100 becomes 0 and 0.
            val liveEntry = LocalTranscriptEntry(
                segmentId = "device_live_${liveEntryCount + 1}_$now",
                sequence = nextLiveSequence,
                startMs = startMs.coerceAtLeast(0L),
                endMs = endMs.coerceAtLeast(startMs.coerceAtLeast(0L)),
                text = processed.cleanedText,
                rawVerbatimText = processed.rawVerbatimText,
                source = "device_live_asr",
                clinicalPhase = activeExamPhase,
                physicalExamIndex = activeExamIdx,
                appliedCorrections = mergedCorrections,
                clinicalAcceptance = false,
                createdAtEpochMs = now
            )
            appendTranscriptEntryLocked(dir, cleanKey, liveEntry, null)
            if (manifest != null) {
                // Only the manifest timestamp changes here; no recount runs.
                writeManifestAtomic(dir, manifest.copy(updatedAtEpochMs = now))
            }
            return liveEntry
        }
    }

    /**
     * Vincula los IDs generados por el servidor a todos los chunks locales creados en contingencia offline.
     */
    fun bindReconciledServerEncounter(
        localEncounterKey: String,
        serverEncounterId: String,
        serverSessionId: String
    ): VaultEncounterManifest {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            val manifest = readManifestInternal(dir) ?: throw IllegalStateException("vault_manifest_missing")

            val ledger = readChunkLedgerLocked(dir)
            // Only the id fields change. The chain input uses the hash and chunkIndex, and the AAD
            // uses captureId, so existing links and ciphertexts stay valid.
            val updatedLedger = ledger.map { chunk ->
                chunk.copy(
                    envelope = chunk.envelope.copy(
                        encounterId = serverEncounterId,
                        sessionId = serverSessionId
                    )
                )
            }
            writeChunkLedgerAtomic(dir, updatedLedger)

            val reconciled = manifest.copy(
                serverEncounterId = serverEncounterId,
                serverSessionId = serverSessionId,
                updatedAtEpochMs = System.currentTimeMillis()
            )
            return recomputeManifestCountsLocked(dir, reconciled)
        }
    }

    /**
     * Ejecuta un sellado y commit del audio maestro en disco con fsync.
     */
    fun sealCheckpointNow(
        localEncounterKey: String? = null,
        newStatus: String = "finalized"
    ): VaultEncounterManifest? {
        synchronized(lock) {
            // Without a key the active session is sealed. With neither a key nor a session,
            // nothing happens and null is returned.
            val targetKey = localEncounterKey ?: activeSession?.localKey ?: return null
            val cleanKey = sanitizeKey(targetKey)

            // Cerrar y flushear maestro activo si corresponde
            if (activeSession?.localKey == cleanKey) {
                closeActiveSessionLocked(flushPartial = true)
            }

            // After the close above, later appendMasterPcm calls for this key are ignored until
            // openOrResumeEncounter runs again.
            val dir = File(encountersDir, cleanKey)
            // A missing manifest returns null, although the master stream has already been closed
            // by then.
            var manifest = readManifestInternal(dir) ?: return null

            // Al pausar o cerrar la captura, se fuerza el fin del marcador abierto del examen físico
            if (manifest.isPhysicalExamActive && setOf("paused", "finalized", "emergency_sealed").contains(newStatus)) {
                // The end marker is placed at totalDurationMs, the master audio time counted so
                // far, since no caller time is given here.
                manifest = closeActivePhysicalExamLocked(
                    dir, cleanKey, manifest, manifest.totalDurationMs, 
                    "Cierre automático al ${if (newStatus == "paused") "pausar" else "finalizar"} captura"
                )
            }

            // Any status string is accepted. purgeClosedAndSyncedEncountersExplicitly acts only on
            // 'finalized'.
            manifest = manifest.copy(status = newStatus, updatedAtEpochMs = System.currentTimeMillis())
            return recomputeManifestCountsLocked(dir, manifest)
        }
    }

    /**
     * Seals only the active encounter, with status emergency_sealed. Other encounters keep their
     * current status.
     */
    fun sealAllActiveForEmergencyShutdown() {
        synchronized(lock) {
            val key = activeSession?.localKey
            if (key != null) {
                sealCheckpointNow(key, "emergency_sealed")
            }
        }
    }

    /**
     * Valida la integridad de los eslabones de hashes de la cadena criptográfica.
     */
    fun verifyCryptographicIntegrity(localEncounterKey: String): Boolean {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            val manifest = readManifestInternal(dir) ?: return false
            val ledger = readChunkLedgerLocked(dir)

            // Walks the ledger in chunkIndex order from GENESIS. Each link is recomputed from the
            // stored hash and index, and both the stored previous and the stored chain values must
            // match.
            var expectedPrev = "GENESIS"
            for (stored in ledger) {
                if (stored.envelope.prevChainHashHex != expectedPrev) return false

                val computedChain = AesGcmVaultCrypto.sha256Hex(
                    "$expectedPrev:${stored.envelope.sha256Hex}:${stored.envelope.chunkIndex}".toByteArray(Charsets.UTF_8)
                )
                if (stored.envelope.chainHashHex != computedChain) return false

                // Only checks that the chunk file exists and is larger than 16 bytes; its contents
                // are not decrypted here.
                val ef = File(stored.encryptedFilePath)
                if (!ef.exists() || ef.length() <= 16) return false

                expectedPrev = computedChain
            }

            // The manifest's last hash must match the end of the chain. An empty ledger passes
            // whatever the manifest holds.
            if (ledger.isNotEmpty() && manifest.lastChainHashHex != expectedPrev) return false
            return true
        }
    }

    /**
     * Reconstruye el audio maestro original de forma local.
     */
    fun reconstructMasterPcm(localEncounterKey: String): ShortArray {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            // Vaciar el acumulador de la sesión activa para que el lector lo vea
            val active = activeSession
            if (active != null && active.localKey == cleanKey) {
                // Flushing writes the partial buffer as a short frame, so reading during a
                // recording adds a frame and advances the frame counter.
                flushMasterAccumulatorLocked(active)
            }

            val dir = File(encountersDir, cleanKey)
            val masterFile = File(dir, MASTER_FILE_NAME)
            if (!masterFile.exists() || masterFile.length() == 0L) return ShortArray(0)

            val outPcmShorts = mutableListOf<ShortArray>()
            var totalSamplesReconstructed = 0

            // Uses the same header layout, bounds and AAD as the repair scan, but keeps the
            // decoded samples instead of discarding them.
            DataInputStream(BufferedInputStream(FileInputStream(masterFile), 8192)).use { dis ->
                while (true) {
                    val magic = ByteArray(4)
                    val read = dis.read(magic)
                    if (read < 0 || read < 4 || !magic.contentEquals(FRAME_MAGIC)) break

                    try {
                        val idx = dis.readInt()
                        val codecCode = dis.readUnsignedByte()
                        val samplesCnt = dis.readInt()
                        val ivLen = dis.readUnsignedByte()
                        val cipherLen = dis.readInt()

                        if (ivLen < 12 || ivLen >= 17 || cipherLen <= 16 || cipherLen > 512_000) break

                        val iv = ByteArray(ivLen)
                        dis.readFully(iv)

                        val cipher = ByteArray(cipherLen)
                        dis.readFully(cipher)

                        // Descifrar
                        val aadStr = "$cleanKey:master:$idx:$codecCode:$samplesCnt"
                        val plain = crypto.decrypt(iv, cipher, aadStr.toByteArray(Charsets.UTF_8))

                        // Each frame is decoded by its own codec flag, so a recording that
                        // switched codecs decodes across the switch. ADPCM decoding needs the
                        // stored sample count.
                        val decodedShorts = if (codecCode == 1) {
                            WavAndImaAdpcmCodec.decodeRawImaAdpcmBlocks(plain, samplesCnt)
                        } else {
                            WavAndImaAdpcmCodec.littleEndianBytesToShorts(plain)
                        }

                        outPcmShorts.add(decodedShorts)
                        totalSamplesReconstructed += decodedShorts.size

                    } catch (_: Throwable) {
                        // Cortar frame maestro dañado (el master queda validado como íntegro hasta el frame previo)
                        break
                    }
                }
            }

            // Joins the per-frame arrays into one array of exactly the total size. The file is not
            // truncated when a bad frame stopped the read.
            val flatShorts = ShortArray(totalSamplesReconstructed)
            var offset = 0
            for (arr in outPcmShorts) {
                System.arraycopy(arr, 0, flatShorts, offset, arr.size)
                offset += arr.size
            }
            return flatShorts
        }
    }

    /**
     * Reconstructs under the lock and wraps the samples as 16-bit PCM WAV at the vault's rate,
     * whatever codec the frames used.
     */
    fun exportMasterAsWavBytes(localEncounterKey: String): ByteArray {
        val flatShorts = reconstructMasterPcm(localEncounterKey)
        return WavAndImaAdpcmCodec.encodePcm16Wav(flatShorts, sampleRateHz)
    }

    /**
     * A decrypt or parse failure reads as an empty list.
     */
    fun readLocalTranscripts(localEncounterKey: String): List<LocalTranscriptEntry> {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            return readTranscriptsLocked(File(encountersDir, cleanKey), cleanKey)
        }
    }

    /**
     * Returns unsynced chunks in chunkIndex order. A missing or unreadable ledger gives an empty
     * list.
     */
    fun listPendingChunks(localEncounterKey: String): List<StoredVaultChunk> {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            return readChunkLedgerLocked(File(encountersDir, cleanKey))
                .filter { !it.synced }
                .sortedBy { it.envelope.chunkIndex }
        }
    }

    /**
     * Each listed manifest is recounted and written back to disk, so listing has write side
     * effects. Directories without a readable manifest are skipped, and the newest update comes
     * first.
     */
    fun listAllManifests(): List<VaultEncounterManifest> {
        synchronized(lock) {
            return encountersDir.listFiles()
                ?.filter { it.isDirectory }
                ?.mapNotNull { dir ->
                    val man = readManifestInternal(dir)
                    if (man != null) recomputeManifestCountsLocked(dir, man) else null
                }
                ?.sortedByDescending { it.updatedAtEpochMs }
                .orEmpty()
        }
    }

    /**
     * Also rewrites the manifest with fresh counts. Returns null when the directory or manifest is
     * missing.
     */
    fun getManifest(localEncounterKey: String): VaultEncounterManifest? {
        synchronized(lock) {
            val cleanKey = sanitizeKey(localEncounterKey)
            val dir = File(encountersDir, cleanKey)
            return readManifestInternal(dir)?.let { recomputeManifestCountsLocked(dir, it) }
        }
    }

    /**
     * Borra consultas terminadas y completamente sincronizadas con el servidor central.
     */
    fun purgeClosedAndSyncedEncountersExplicitly(): Int {
        synchronized(lock) {
            var count = 0
            encountersDir.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                val man = readManifestInternal(dir) ?: return@forEach
                val recalc = recomputeManifestCountsLocked(dir, man)
                // The encounter holding the open master stream is never deleted.
                if (activeSession?.localKey == recalc.localEncounterKey) return@forEach
                // Deletes the whole directory, master audio and chunks included, only for
                // finalized encounters whose manifest reports isFullySynced. The count includes
                // only successful deletions.
                if (recalc.status == "finalized" && recalc.isFullySynced) {
                    if (dir.deleteRecursively()) count++
                }
            }
            return count
        }
    }

    // ── JSON helpers ──────────────────────────────────────────────────────

    private fun readManifestInternal(encDir: File): VaultEncounterManifest? {
        // Absent optional fields fall back to defaults. A missing localEncounterKey or captureId,
        // or malformed JSON, makes the whole read return null.
        val file = File(encDir, "manifest.json")
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            VaultEncounterManifest(
                localEncounterKey = json.getString("localEncounterKey"),
                serverEncounterId = json.optString("serverEncounterId", "").takeIf { it.isNotBlank() },
                serverSessionId = json.optString("serverSessionId", "").takeIf { it.isNotBlank() },
                professionalId = json.optString("professionalId", "professional_local"),
                captureId = json.getString("captureId"),
                patientBadge = json.optString("patientBadge", "PAC-ACTIVO"),
                isOfflineAutonomous = json.optBoolean("isOfflineAutonomous", false),
                offlineMode = json.optString("offlineMode", "with_patient"),
                offlinePatientIdentifier = json.optString("offlinePatientIdentifier", ""),
                offlinePatientNameHint = json.optString("offlinePatientNameHint", ""),
                status = json.optString("status", "recording"),
                activeCodecWireId = json.optString("activeCodecWireId", "pcm_wav_16k"),
                masterEncryptedBytes = json.optLong("masterEncryptedBytes", 0L),
                masterFramesCommitted = json.optInt("masterFramesCommitted", 0),
                totalDurationMs = json.optLong("totalDurationMs", 0L),
                totalChunksSealed = json.optInt("totalChunksSealed", 0),
                syncedChunksCount = json.optInt("syncedChunksCount", 0),
                pendingChunksCount = json.optInt("pendingChunksCount", 0),
                lastChainHashHex = json.optString("lastChainHashHex", "GENESIS"),
                physicalExamMarkers = json.optInt("physicalExamMarkers", 0),
                isPhysicalExamActive = json.optBoolean("isPhysicalExamActive", false),
                activePhysicalExamStartedAtMs = json.optLong("activePhysicalExamStartedAtMs", -1L).takeIf { it >= 0 },
                createdAtEpochMs = json.optLong("createdAtEpochMs", 0L),
                updatedAtEpochMs = json.optLong("updatedAtEpochMs", 0L)
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Every field is written, so the next read recreates this manifest. Null values become '' or
     * -1 to match what the reader expects.
     */
    private fun writeManifestAtomic(encDir: File, m: VaultEncounterManifest) {
        val json = JSONObject().apply {
            put("localEncounterKey", m.localEncounterKey)
            put("serverEncounterId", m.serverEncounterId ?: "")
            put("serverSessionId", m.serverSessionId ?: "")
            put("professionalId", m.professionalId)
            put("captureId", m.captureId)
            put("patientBadge", m.patientBadge)
            put("isOfflineAutonomous", m.isOfflineAutonomous)
            put("offlineMode", m.offlineMode)
            put("offlinePatientIdentifier", m.offlinePatientIdentifier)
            put("offlinePatientNameHint", m.offlinePatientNameHint)
            put("status", m.status)
            put("activeCodecWireId", m.activeCodecWireId)
            put("masterEncryptedBytes", m.masterEncryptedBytes)
            put("masterFramesCommitted", m.masterFramesCommitted)
            put("totalDurationMs", m.totalDurationMs)
            put("totalChunksSealed", m.totalChunksSealed)
            put("syncedChunksCount", m.syncedChunksCount)
            put("pendingChunksCount", m.pendingChunksCount)
            put("lastChainHashHex", m.lastChainHashHex)
            put("physicalExamMarkers", m.physicalExamMarkers)
            put("isPhysicalExamActive", m.isPhysicalExamActive)
            put("activePhysicalExamStartedAtMs", m.activePhysicalExamStartedAtMs ?: -1L)
            put("createdAtEpochMs", m.createdAtEpochMs)
            put("updatedAtEpochMs", m.updatedAtEpochMs)
        }
        writeBytesAtomicWithFsync(File(encDir, "manifest.json"), json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Required fields are encounterId, professionalId, chunkIndex, durationMs, sha256Hex,
     * createdAtEpochMs and encryptedFilePath. An entry that lacks one is skipped; if the JSON is
     * malformed, the whole ledger reads as empty.
     */
    private fun readChunkLedgerLocked(encDir: File): List<StoredVaultChunk> {
        val file = File(encDir, "chunks_ledger.json")
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            val out = ArrayList<StoredVaultChunk>(arr.length())
            for (i in 0 until arr.length()) runCatching {
                val item = arr.getJSONObject(i)
                // A missing chainHashHex defaults to the chunk's own sha256Hex.
                val envelope = AudioChunkEnvelope(
                    encounterId = item.getString("encounterId"),
                    professionalId = item.getString("professionalId"),
                    sessionId = item.optString("sessionId", ""),
                    captureId = item.optString("captureId", ""),
                    chunkIndex = item.getInt("chunkIndex"),
                    startMs = item.optLong("startMs", 0L),
                    durationMs = item.getLong("durationMs"),
                    codecWireId = item.optString("codecWireId", "pcm_wav_16k"),
                    sha256Hex = item.getString("sha256Hex"),
                    prevChainHashHex = item.optString("prevChainHashHex", "GENESIS"),
                    chainHashHex = item.optString("chainHashHex", item.getString("sha256Hex")),
                    clinicalPhase = item.optString("clinicalPhase", "interview"),
                    physicalExamIndex = item.optInt("physicalExamIndex", 0),
                    createdAtEpochMs = item.getLong("createdAtEpochMs")
                )
                out.add(
                    StoredVaultChunk(
                        envelope = envelope,
                        encryptedFilePath = item.getString("encryptedFilePath"),
                        synced = item.optBoolean("synced", false),
                        attemptCount = item.optInt("attemptCount", 0),
                        serverReceiptId = item.optString("serverReceiptId", "").takeIf { it.isNotBlank() }
                    )
                )
            }
            // Sorted so that callers can take lastOrNull as the highest chunkIndex.
            out.sortedBy { it.envelope.chunkIndex }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Rewrites the whole ledger each time, using the same field names that readChunkLedgerLocked
     * reads.
     */
    private fun writeChunkLedgerAtomic(encDir: File, chunks: List<StoredVaultChunk>) {
        val arr = JSONArray()
        chunks.forEach { s ->
            val e = s.envelope
            arr.put(JSONObject().apply {
                put("encounterId", e.encounterId)
                put("professionalId", e.professionalId)
                put("sessionId", e.sessionId)
                put("captureId", e.captureId)
                put("chunkIndex", e.chunkIndex)
                put("startMs", e.startMs)
                put("durationMs", e.durationMs)
                put("codecWireId", e.codecWireId)
                put("sha256Hex", e.sha256Hex)
                put("prevChainHashHex", e.prevChainHashHex)
                put("chainHashHex", e.chainHashHex)
                put("clinicalPhase", e.clinicalPhase)
                put("physicalExamIndex", e.physicalExamIndex)
                put("createdAtEpochMs", e.createdAtEpochMs)
                put("encryptedFilePath", s.encryptedFilePath)
                put("synced", s.synced)
                put("attemptCount", s.attemptCount)
                put("serverReceiptId", s.serverReceiptId ?: "")
            })
        }
        writeBytesAtomicWithFsync(File(encDir, "chunks_ledger.json"), arr.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Takes counts from the ledger and byte size from the master file, and the last chain hash
     * from the ledger when it has entries, then writes the result. Other fields of base, including
     * frames committed and duration, pass through unchanged.
     */
    private fun recomputeManifestCountsLocked(encDir: File, base: VaultEncounterManifest): VaultEncounterManifest {
        val ledger = readChunkLedgerLocked(encDir)
        val synced = ledger.count { it.synced }
        val pending = ledger.size - synced
        val masterFile = File(encDir, MASTER_FILE_NAME)
        val masterBytes = if (masterFile.exists()) masterFile.length() else 0L

        val lastHash = ledger.lastOrNull()?.envelope?.chainHashHex ?: base.lastChainHashHex

        val updated = base.copy(
            masterEncryptedBytes = masterBytes,
            totalChunksSealed = ledger.size,
            syncedChunksCount = synced,
            pendingChunksCount = pending,
            lastChainHashHex = lastHash
        )
        writeManifestAtomic(encDir, updated)
        return updated
    }

    /**
     * Adds one entry by rewriting the whole encrypted list. An existing entry with the same
     * segmentId is replaced.
     */
    private fun appendTranscriptEntryLocked(
        encDir: File,
        cleanKey: String,
        entry: LocalTranscriptEntry,
        replacesDeviceLiveWindow: Pair<Long, Long>? = null
    ) {
        val list = readTranscriptsLocked(encDir, cleanKey).toMutableList()
        list.removeAll { it.segmentId == entry.segmentId }
        
        // Server verbatim text replaces the offline draft with the same sequence, and any device
        // live entries that start inside the given window, bounds included.
        if (entry.source == "server_verbatim") {
            list.removeAll { it.source == "offline_draft" && it.sequence == entry.sequence }
            replacesDeviceLiveWindow?.let { (winStart, winEnd) ->
                list.removeAll { 
                    it.source == "device_live_asr" && it.startMs >= winStart && it.startMs <= winEnd 
                }
            }
        }
        
        list.add(entry)
        // Ordered by startMs, then sequence. appendDeviceLiveTranscript relies on this order when
        // it takes the last matching entry as context.
        list.sortWith(compareBy({ it.startMs }, { it.sequence }))
        persistTranscriptListLocked(encDir, cleanKey, list)
    }

    /**
     * Removes device live entries that start inside the window, bounds included, and writes only
     * if something was removed.
     */
    private fun pruneDeviceLiveWindowLocked(
        encDir: File,
        cleanKey: String,
        window: Pair<Long, Long>
    ) {
        val list = readTranscriptsLocked(encDir, cleanKey).toMutableList()
        val initialSize = list.size
        list.removeAll { 
            it.source == "device_live_asr" && 
            it.startMs >= window.first && it.startMs <= window.second 
        }
        if (list.size != initialSize) {
            persistTranscriptListLocked(encDir, cleanKey, list)
        }
    }

    /**
     * The whole list is encrypted as one blob with the key plus ':transcripts' as AAD, so a file
     * copied into another encounter's directory fails to decrypt there.
     */
    private fun persistTranscriptListLocked(
        encDir: File,
        cleanKey: String,
        list: List<LocalTranscriptEntry>
    ) {
        val arr = JSONArray()
        list.forEach { s ->
            val correctionsArr = JSONArray().apply {
                s.appliedCorrections.forEach { put(it) }
            }
            arr.put(JSONObject().apply {
                put("segmentId", s.segmentId)
                put("sequence", s.sequence)
                put("startMs", s.startMs)
                put("endMs", s.endMs)
                put("text", s.text)
                put("rawVerbatimText", s.rawVerbatimText)
                put("source", s.source)
                put("clinicalPhase", s.clinicalPhase)
                put("physicalExamIndex", s.physicalExamIndex)
                put("markerAction", s.markerAction)
                put("appliedCorrections", correctionsArr)
                put("clinicalAcceptance", false) // Siempre borrador / In-progress
                put("createdAtEpochMs", s.createdAtEpochMs)
            })
        }
        val aad = "$cleanKey:transcripts".toByteArray(Charsets.UTF_8)
        val ciphertext = crypto.encryptPacked(arr.toString().toByteArray(Charsets.UTF_8), aad)
        writeBytesAtomicWithFsync(File(encDir, "transcripts.enc"), ciphertext)
    }

    /**
     * A decrypt failure or malformed JSON reads as empty, and an entry that fails to parse is
     * skipped. Because appends start from this list, the next append drops what was not read.
     */
    private fun readTranscriptsLocked(encDir: File, cleanKey: String): List<LocalTranscriptEntry> {
        val file = File(encDir, "transcripts.enc")
        if (!file.exists()) return emptyList()
        return try {
            val aad = "$cleanKey:transcripts".toByteArray(Charsets.UTF_8)
            val packed = file.readBytes()
            val decrypted = crypto.decryptPacked(packed, aad)
            val arr = JSONArray(String(decrypted, Charsets.UTF_8))
            val out = ArrayList<LocalTranscriptEntry>()
            for (i in 0 until arr.length()) runCatching {
                val item = arr.getJSONObject(i)
                val startMs = item.optLong("startMs", 0L)
                val txt = item.getString("text")
                // Corrections are trimmed, and empty strings are dropped.
                val corrs = item.optJSONArray("appliedCorrections")?.let { jsonArr ->
                    (0 until jsonArr.length()).mapNotNull { j -> jsonArr.optString(j, "").trim().takeIf { it.isNotEmpty() } }
                } ?: emptyList()
                
                // rawVerbatimText falls back to text when absent or blank, and clinicalAcceptance
                // is always false, whatever is stored.
                out.add(
                    LocalTranscriptEntry(
                        segmentId = item.getString("segmentId"),
                        sequence = item.getInt("sequence"),
                        startMs = startMs,
                        endMs = item.optLong("endMs", startMs),
                        text = txt,
                        rawVerbatimText = item.optString("rawVerbatimText", txt).ifBlank { txt },
                        source = item.optString("source", "server_verbatim"),
                        clinicalPhase = item.optString("clinicalPhase", "interview"),
                        physicalExamIndex = item.optInt("physicalExamIndex", 0),
                        markerAction = item.optString("markerAction", ""),
                        appliedCorrections = corrs,
                        clinicalAcceptance = false,
                        createdAtEpochMs = item.optLong("createdAtEpochMs", 0L)
                    )
                )
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Writes to a sibling .tmp file and syncs it, then renames it over the target. When the rename
     * succeeds, readers see either the full old content or the full new content.
     */
    private fun writeBytesAtomicWithFsync(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(bytes)
            fos.flush()
            fos.fd.sync()
        }
        if (target.exists()) {
            // If renaming over an existing file fails, the bytes are written straight into the
            // target and the temp file is removed; that path is not atomic.
            if (!tmp.renameTo(target)) {
                FileOutputStream(target).use { fos ->
                    fos.write(bytes)
                    fos.flush()
                    fos.fd.sync()
                }
                tmp.delete()
            }
        } else {
            tmp.renameTo(target)
        }
    }

    /**
     * Replaces every character other than ASCII letters, digits, '_' and '-' with '_', uses a
     * fixed default when the result is blank, and keeps at most 120 characters. Example: ' Enc
     * 12/a ' becomes 'Enc_12_a'. Distinct raw keys such as 'a b' and 'a/b' map to the same
     * directory.
     */
    private fun sanitizeKey(raw: String): String {
        val safe = raw.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "enc_local_default" }
        return safe.take(120)
    }
}
