/*
 * Turns one recognised utterance into clinical text: ClinicalTranscriptCleaner removes the
 * disfluencies, then ClinicalAsrLexiconNormalizer fixes units and medication names, guided by the
 * patient's medications and the text just before. It also derives those medication hints from a
 * patient summary and the biasing strings handed to the speech recogniser.
 */
package ec.ciensalud.pro.recorder.audio

import android.content.Context
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData

object ClinicalTranscriptProcessor {

    /** Built once, so the catalog's alias rules are compiled once per process. */
    private val normalizer by lazy { ClinicalAsrLexiconNormalizer() }

    private val MEDICATION_SEPARATORS = Regex("[,;\\n•·/]+|\\s+y\\s+|\\s+\\+\\s+")

    fun processUtterance(
        rawText: String,
        patientMedicationHints: Set<String> = emptySet(),
        previousText: String = "",
    ): ProcessedTranscriptUtterance {
        val raw = rawText.trim()
        val cleaned = ClinicalTranscriptCleaner.cleanDisfluencies(raw)
        if (cleaned.isBlank()) {
            return ProcessedTranscriptUtterance("", raw, emptyList(), wasPureNoiseFiller = true)
        }
        val (normalized, labels) = normalizer.normalize(cleaned, patientMedicationHints, previousText)
        return ProcessedTranscriptUtterance(normalized, raw, labels, wasPureNoiseFiller = false)
    }

    /**
     * Drug names from the patient's medication summary, each cut before its first token with a
     * digit ("Losartán 50 mg cada día" gives "Losartán"). The summary's default text means none.
     */
    fun extractPatientMedicationHints(patient: PatientSummaryCardData?): Set<String> {
        val summary = patient?.medicationsSummary?.trim().orEmpty()
        if (summary.isBlank() ||
            ClinicalAsrCatalog.foldAccentsLower(summary) == ClinicalAsrCatalog.foldAccentsLower(NO_MEDICATION_SUMMARY)
        ) {
            return emptySet()
        }
        return summary.split(MEDICATION_SEPARATORS)
            .map { part ->
                part.trim().split(Regex("\\s+"))
                    .takeWhile { token -> token.none { it.isDigit() } }
                    .joinToString(" ")
                    .trim(' ', '.', ':', '(', ')', '-')
            }
            .filter { it.length >= 3 }
            .toCollection(linkedSetOf())
    }

    /** The catalog's biasing terms plus the linked patient's medications, without repeats. */
    fun buildBiasingStringsForSession(
        linkedPatient: PatientSummaryCardData?,
        context: Context,
    ): List<String> =
        (ClinicalAsrCatalog.load(context).biasingTerms + extractPatientMedicationHints(linkedPatient))
            .distinctBy { ClinicalAsrCatalog.foldAccentsLower(it) }

    /** PatientSummaryCardData's default medicationsSummary. */
    private const val NO_MEDICATION_SUMMARY = "Sin medicación registrada"
}
