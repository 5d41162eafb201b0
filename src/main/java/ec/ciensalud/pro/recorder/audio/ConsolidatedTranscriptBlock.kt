/*
 * A readable paragraph built by ClinicalTranscriptConsolidator from one run of transcript entries
 * in the same clinical phase (interview or one physical exam).
 */
package ec.ciensalud.pro.recorder.audio

data class ConsolidatedTranscriptBlock(
    val blockId: String,
    val clinicalPhase: String,
    val physicalExamIndex: Int,
    val startMs: Long,
    val endMs: Long,
    val fromAuthoritativeStartMarker: Boolean,
    val text: String,
    val utteranceCount: Int,
    val appliedCorrections: List<String> = emptyList(),
    val isClinicalFreeTurn: Boolean,
)
