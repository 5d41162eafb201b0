/*
 * Holds a doctor's document settings (layout, preferred HCU target and unit system) and converts
 * them to and from JSON. Any absent or unusable value falls back to the constructor defaults.
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONObject

data class SoapDocumentPreferences(
    /** Layout elegido por el médico (SOAP / Orientado por problemas). */
    val layout: SoapLayoutPreference = SoapLayoutPreference.SOAP_CLASSIC,
    /**
     * HCU form preferido como destino. Vacío = sin preferencia (no se
     * serializa).
     */
    val preferredHcuTarget: String = "",
    /** Sistema de unidades predeterminado. Default `conventional_ec`. */
    val unitSystem: String = "conventional_ec",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("layout", layout.id)
        // A blank target is left out. fromJson reads the absent key as "", so the value survives a
        // round trip.
        if (preferredHcuTarget.isNotBlank()) put("preferred_hcu_target", preferredHcuTarget)
        put("unit_system", unitSystem)
    }

    companion object {
        fun fromJson(obj: JSONObject?): SoapDocumentPreferences {
            // A null object yields all defaults, the same as an empty one.
            if (obj == null) return SoapDocumentPreferences()
            return SoapDocumentPreferences(
                layout = SoapLayoutPreference.fromWire(obj.optString("layout", "SOAP")),
                preferredHcuTarget = obj.optString("preferred_hcu_target", ""),
                unitSystem = obj.optString("unit_system", "conventional_ec").ifBlank { "conventional_ec" },
            )
        }
    }
}
