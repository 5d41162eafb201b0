/*
 * One speech slice cut by ClinicalPauseVadSegmenter: its per-stream sequence (the vault's chunk
 * index), its start offset in the capture stream, its duration (at least 1 ms), a fresh copy of
 * its 16-bit mono PCM, its RMS level and whether it ended on a pause rather than a forced cut.
 */
package ec.ciensalud.pro.recorder.audio

class VadSpeechSlice(
    val sequence: Int,
    val startMs: Long,
    val durationMs: Long,
    val pcmSamples: ShortArray,
    val averageDbfs: Double,
    val endedOnPause: Boolean,
)
