/*
 * Lists the response levels, each with a wire id and a Spanish label, and decodes stored ids back
 * to an entry.
 */
package ec.ciensalud.pro.recorder.profile

/**
 * Nivel de respuesta clínica preferido por el médico.
 */
enum class ResponseLevelPreference(val id: String, val labelEs: String) {
    EXECUTIVE(
        id = "executive",
        labelEs = "Ejecutivo",
    ),
    CLINICAL(
        id = "clinical",
        labelEs = "Clínico",
    ),
    DEEP(
        id = "deep",
        labelEs = "Profundo",
    );

    companion object {
        fun fromWire(raw: String?): ResponseLevelPreference {
            val t = raw?.trim()
            // The match is exact and case-sensitive after trimming, so "Deep", null or an unknown
            // id yields CLINICAL.
            return entries.firstOrNull { it.id == t } ?: CLINICAL
        }
    }
}
