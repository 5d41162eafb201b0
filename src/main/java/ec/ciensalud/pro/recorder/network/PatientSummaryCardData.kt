/*
 * Carries the patient fields shown on a summary card and converts them to and from a JSON object
 * with snake_case keys. toJson writes every field exactly as stored, while fromJson fills absent
 * keys with defaults and, for the document type and the three clinical summaries, also turns blank
 * text into that same default.
 */
package ec.ciensalud.pro.recorder.network

import org.json.JSONObject

data class PatientSummaryCardData(
    val patientId: String,
    val identifier: String,
    val name: String,
    val documentTypeLabel: String = "Cédula",
    val ageLabel: String = "",
    val demographicsLine: String = "",
    val allergiesSummary: String = "Sin registro",
    val antecedentsSummary: String = "Sin registro",
    val medicationsSummary: String = "Sin medicación registrada",
) {
    /**
     * These keys must match the ones read in fromJson, or a round trip loses the value.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("patient_id", patientId)
            put("identifier", identifier)
            put("name", name)
            put("document_type_label", documentTypeLabel)
            put("age_label", ageLabel)
            put("demographics_line", demographicsLine)
            put("allergies_summary", allergiesSummary)
            put("antecedents_summary", antecedentsSummary)
            put("medications_summary", medicationsSummary)
        }
    }

    companion object {
        /**
         * Example: an empty "name" stays empty, since only a missing key falls back to "Paciente",
         * but an "allergies_summary" of " " becomes "Sin registro" through ifBlank.
         */
        fun fromJson(obj: JSONObject): PatientSummaryCardData {
            return PatientSummaryCardData(
                patientId = obj.optString("patient_id", ""),
                identifier = obj.optString("identifier", ""),
                name = obj.optString("name", "Paciente"),
                documentTypeLabel = obj.optString("document_type_label", "Cédula").ifBlank { "Cédula" },
                ageLabel = obj.optString("age_label", ""),
                demographicsLine = obj.optString("demographics_line", ""),
                allergiesSummary = obj.optString("allergies_summary", "Sin registro").ifBlank { "Sin registro" },
                antecedentsSummary = obj.optString("antecedents_summary", "Sin registro").ifBlank { "Sin registro" },
                medicationsSummary = obj.optString("medications_summary", "Sin medicación registrada").ifBlank { "Sin medicación registrada" },
            )
        }
    }
}
