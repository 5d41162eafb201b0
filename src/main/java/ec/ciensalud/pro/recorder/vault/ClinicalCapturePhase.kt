/*
 * String values for AudioChunkEnvelope.clinicalPhase, which defaults to INTERVIEW.
 */
package ec.ciensalud.pro.recorder.vault

object ClinicalCapturePhase {
    const val INTERVIEW = "interview"
    const val PHYSICAL_EXAM = "physical_exam"
}
