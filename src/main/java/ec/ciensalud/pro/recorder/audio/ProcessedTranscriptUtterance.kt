/*
 * One utterance after ClinicalTranscriptProcessor: the cleaned and normalized text, the text as
 * recognised, the correction labels applied and whether it was only a filler.
 */
package ec.ciensalud.pro.recorder.audio

data class ProcessedTranscriptUtterance(
    val cleanedText: String,
    val rawVerbatimText: String,
    val appliedCorrections: List<String>,
    val wasPureNoiseFiller: Boolean,
)
