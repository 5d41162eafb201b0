/*
 * Holds one locally stored transcript segment, with its timing, text, clinical phase and
 * correction details.
 */
package ec.ciensalud.pro.recorder.vault

/**
 * Unless given, endMs equals startMs and rawVerbatimText equals text.
 */
data class LocalTranscriptEntry(
    val segmentId: String,
    val sequence: Int,
    val startMs: Long,
    val endMs: Long = startMs,
    val text: String,
    val rawVerbatimText: String = text,
    val source: String,
    val clinicalPhase: String = "interview",
    val physicalExamIndex: Int = 0,
    val markerAction: String = "",
    val appliedCorrections: List<String> = emptyList(),
    val clinicalAcceptance: Boolean = false,
    val createdAtEpochMs: Long,
)
