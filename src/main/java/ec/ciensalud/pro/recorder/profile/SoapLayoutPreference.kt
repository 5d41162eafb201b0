/*
 * Defines the two document layouts, each with a wire id and a Spanish label shown to the doctor.
 */
package ec.ciensalud.pro.recorder.profile

enum class SoapLayoutPreference(val id: String, val labelEs: String) {
    SOAP_CLASSIC("SOAP", "SOAP Clásico (S · O · A · P)"),
    PROBLEM_ORIENTED("problem_oriented", "Orientado por problemas (A · P · S · O)");

    companion object {
        fun fromWire(raw: String?): SoapLayoutPreference {
            val t = raw?.trim()
            // Ids are compared exactly after trimming, so "soap" or null fall back to
            // SOAP_CLASSIC.
            return values().firstOrNull { it.id == t } ?: SOAP_CLASSIC
        }
    }
}
