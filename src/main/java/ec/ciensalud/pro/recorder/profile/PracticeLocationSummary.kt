/*
 * Holds one practice location's identifying, administrative and place fields plus an optional
 * altitude, and turns it into a snake_case JSON object and back. toJson and fromJson use the same
 * keys, but fromJson fills a blank label from "name" and a blank center from the label. So a
 * decoded copy can differ: label "" with center "Clinic A" is written with name "Clinic A" and
 * read back with label "Clinic A".
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONObject

/**
 * Resumen liviano de una locación de práctica.
 */
data class PracticeLocationSummary(
    val locationId: String,
    val label: String = "",
    val institutionSystem: String = "",
    val unicodigo: String = "",
    val center: String = "",
    val serviceUnit: String = "",
    val dpaProvin: String = "",
    val dpaCanton: String = "",
    val dpaParroq: String = "",
    val city: String = "",
    // Altura sobre el nivel del mar (metros). Null = no capturado todavía.
    val altitudeM: Int? = null,
) {
    /**
     * Takes the first non-blank of center, label, unicodigo and locationId. For example, blank
     * center and label with unicodigo "X1" give "X1". If all four are empty, the result is "".
     */
    fun displayTitle(): String =
        center.ifBlank { label.ifBlank { unicodigo.ifBlank { locationId } } }

    fun toJson(): JSONObject = JSONObject().apply {
        put("location_id", locationId)
        put("label", label)
        // "name" carries center, or label when center is blank. fromJson reads it only when
        // "label" is blank.
        put("name", center.ifBlank { label })
        put("institution_system", institutionSystem)
        put("unicodigo", unicodigo)
        put("center", center)
        put("service_unit", serviceUnit)
        put("dpa_provin", dpaProvin)
        put("dpa_canton", dpaCanton)
        put("dpa_parroq", dpaParroq)
        put("city", city)
        // Writes JSONObject.NULL so the "altitude_m" key is always present. fromJson turns both an
        // explicit null and an absent key into null.
        if (altitudeM != null) put("altitude_m", altitudeM) else put("altitude_m", JSONObject.NULL)
    }

    companion object {
        /**
         * Any missing text key becomes "", so locationId can come back empty.
         */
        fun fromJson(obj: JSONObject): PracticeLocationSummary {
            // "center" cae al label ya resuelto (label o, si falta, name).
            val label = obj.optString("label", "").ifBlank { obj.optString("name", "") }
            // optInt gives 0 for a value that is present but not numeric, so such input becomes
            // altitude 0 rather than null.
            return PracticeLocationSummary(
                locationId = obj.optString("location_id", ""),
                label = label,
                institutionSystem = obj.optString("institution_system", ""),
                unicodigo = obj.optString("unicodigo", ""),
                center = obj.optString("center", "").ifBlank { label },
                serviceUnit = obj.optString("service_unit", ""),
                dpaProvin = obj.optString("dpa_provin", ""),
                dpaCanton = obj.optString("dpa_canton", ""),
                dpaParroq = obj.optString("dpa_parroq", ""),
                city = obj.optString("city", ""),
                altitudeM = if (obj.has("altitude_m") && !obj.isNull("altitude_m"))
                    obj.optInt("altitude_m")
                else null,
            )
        }
    }
}
