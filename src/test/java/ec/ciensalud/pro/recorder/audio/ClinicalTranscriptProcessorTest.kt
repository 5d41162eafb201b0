/*
 * Checks the per-utterance clean-up in ClinicalTranscriptProcessor and the grouping done by
 * ClinicalTranscriptConsolidator, as plain JVM tests. The clean-up cases compare cleaned text, the
 * kept raw text and the reported corrections. A guarded drug alias is corrected only with patient
 * medication hints or clinical context. The consolidation cases build timed LocalTranscriptEntry
 * lists with exam marker entries and check each block's phase, count, times and text.
 */
package ec.ciensalud.pro.recorder.audio

import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClinicalTranscriptProcessorTest {

    @Test
    fun cleansFillersAndNormalizesMedicationsAndUnits() {
        // The input mixes a filler ("eh"), a doubled word ("el el"), a misheard drug and a unit
        // glued to its number. The expected output drops the first two, fixes the drug and spaces
        // "850 mg", while "doce" stays in words.
        val raw = "eh el el paciente toma medformina 850mg cada doce horas"
        val out = ClinicalTranscriptProcessor.processUtterance(raw)
        assertEquals("el paciente toma metformina 850 mg cada doce horas", out.cleanedText)
        assertEquals(raw, out.rawVerbatimText)
        // Only the drug fix is reported. Filler removal, de-duplication and unit spacing do not
        // appear in appliedCorrections.
        assertEquals(listOf("medformina → metformina"), out.appliedCorrections)
        assertFalse(out.wasPureNoiseFiller)

        // A filler alone, even with surrounding spaces, counts as pure noise.
        assertTrue(ClinicalTranscriptProcessor.processUtterance("  mmm  ").wasPureNoiseFiller)
    }

    @Test
    fun guardedAliasNeedsThePatientsMedicationOrClinicalContext() {
        val patient = PatientSummaryCardData("p1", "0102", "Ana", medicationsSummary = "Tramadol 50 mg cada 8 h; Losartán 50 mg")
        val hints = ClinicalTranscriptProcessor.extractPatientMedicationHints(patient)
        // The expected hints are the bare drug names, without doses or frequencies.
        assertEquals(setOf("Tramadol", "Losartán"), hints)
        // With the hint set, "tramado" becomes "tramadol". With neither hints nor context it stays
        // as heard, and with the clinical previous text "para el dolor" the alias applies again.
        assertEquals("sigue con tramadol", ClinicalTranscriptProcessor.processUtterance("sigue con tramado", hints).cleanedText)
        assertEquals("sigue con tramado", ClinicalTranscriptProcessor.processUtterance("sigue con tramado").cleanedText)
        assertEquals(
            "sigue con tramadol",
            ClinicalTranscriptProcessor.processUtterance("sigue con tramado", previousText = "para el dolor").cleanedText,
        )
        // A patient with no medications summary and a null patient both give an empty set.
        assertTrue(ClinicalTranscriptProcessor.extractPatientMedicationHints(PatientSummaryCardData("p", "i", "n")).isEmpty())
        assertTrue(ClinicalTranscriptProcessor.extractPatientMedicationHints(null).isEmpty())
    }

    /**
     * Each entry gets the id "s" plus its sequence and lasts 1.5 s from its start, for example
     * start 2000 runs to 3500.
     */
    private fun entry(seq: Int, start: Long, text: String, source: String = "device_live_asr", action: String = "", raw: String = text) =
        LocalTranscriptEntry("s$seq", seq, start, start + 1500, text, raw, source, markerAction = action, createdAtEpochMs = 0)

    @Test
    fun consolidatorGroupsInterviewAndPhysicalExamBlocks() {
        // Marker entries use large sequence numbers and the physical_exam_marker source with start
        // and end actions. The utterance at 40 s is only a filler.
        val blocks = ClinicalTranscriptConsolidator.consolidate(
            listOf(
                entry(1, 0, "dolor abdominal"),
                entry(2, 2000, "desde hace tres días"),
                entry(100001, 5000, "[Inicio examen físico #1]", "physical_exam_marker", "start"),
                entry(3, 6000, "abdomen blando", "server_verbatim", raw = "abdomen blando eh"),
                entry(100002, 9000, "[Fin examen físico #1]", "physical_exam_marker", "end"),
                entry(4, 40_000, "eh"),
                entry(5, 41_000, "plan analgesia"),
            ),
        )
        assertEquals(listOf("interview", "physical_exam", "interview"), blocks.map { it.clinicalPhase })
        // The final interview block counts one utterance, because the lone "eh" is not counted,
        // and the exam block counts none of its markers.
        assertEquals(listOf(2, 1, 1), blocks.map { it.utteranceCount })
        assertEquals(listOf(0, 1, 0), blocks.map { it.physicalExamIndex })
        // The block uses the cleaned text, not the raw "abdomen blando eh", and is capitalised
        // with a closing period.
        assertEquals("Abdomen blando.", blocks[1].text)
        // The exam block spans marker to marker, 5000 to 9000, not the utterance's own 6000 to
        // 7500.
        assertEquals(5000L to 9000L, blocks[1].startMs to blocks[1].endMs)
        assertEquals("Plan analgesia.", blocks[2].text)

        // An exam still running with nothing said yet keeps an empty placeholder block.
        val open = ClinicalTranscriptConsolidator.consolidate(
            emptyList(),
            isPhysicalExamCurrentlyActive = true,
            activePhysicalExamIndex = 2,
            activePhysicalExamStartedAtMs = 3000,
        ).single()
        assertEquals(Triple("physical_exam", 2, 3000L), Triple(open.clinicalPhase, open.physicalExamIndex, open.startMs))
        assertTrue(open.fromAuthoritativeStartMarker && open.text.isEmpty())
    }
}
