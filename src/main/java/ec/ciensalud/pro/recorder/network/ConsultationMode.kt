/*
 * Pairs each consultation mode with its wire id and Spanish label. fromWire reads incoming strings
 * and falls back to WITH_PATIENT, including for null.
 */
package ec.ciensalud.pro.recorder.network

/**
 * Modo de consulta.
 *
 *  - [WITH_PATIENT]    → con paciente.
 *  - [GENERAL_CONSULT] → sin paciente.
 *
 * Cualquier valor desconocido se interpreta como [WITH_PATIENT].
 */
enum class ConsultationMode(
    val wireId: String,
    val labelEs: String,
) {
    WITH_PATIENT("with_patient", "Con paciente"),
    GENERAL_CONSULT("general_consult", "Sin paciente"),
    ;

    companion object {
        fun fromWire(raw: String?): ConsultationMode =
            when (raw) {
                // This branch accepts the canonical id plus two aliases, and matching is exact, so
                // "GENERAL_CONSULT" parses as WITH_PATIENT.
                GENERAL_CONSULT.wireId, "no_patient", "sin_paciente" -> GENERAL_CONSULT
                else -> WITH_PATIENT
            }
    }
}
