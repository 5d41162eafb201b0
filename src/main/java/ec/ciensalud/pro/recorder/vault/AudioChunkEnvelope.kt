/*
 * Carries one recorded audio chunk's identity, position, timing, codec and content hash, plus its
 * link to a preceding chain hash.
 */
package ec.ciensalud.pro.recorder.vault

/**
 * Unless passed, chainHashHex copies sha256Hex and prevChainHashHex is "GENESIS", so both need
 * explicit values for later chunks.
 */
data class AudioChunkEnvelope(
    val encounterId: String,
    val professionalId: String,
    val sessionId: String,
    val captureId: String = "",
    val chunkIndex: Int,
    val startMs: Long = 0L,
    val durationMs: Long,
    val codecWireId: String = "pcm_wav_16k",
    val sha256Hex: String,
    val prevChainHashHex: String = "GENESIS",
    val chainHashHex: String = sha256Hex,
    val clinicalPhase: String = ClinicalCapturePhase.INTERVIEW,
    val physicalExamIndex: Int = 0,
    val createdAtEpochMs: Long,
)
