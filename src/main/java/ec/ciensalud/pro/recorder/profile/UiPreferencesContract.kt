/*
 * The doctor's interface preferences: the profile's ui_preferences object. The server keeps it as
 * an opaque object and merges patches into it one level deep, so every key it holds is kept as it
 * came and sent back whole. The object is held as its JSON text, so two contracts with the same
 * keys and values in the same order are equal.
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONObject

data class UiPreferencesContract(private val json: String = "{}") {
    fun toJson(): JSONObject = JSONObject(json)

    /** The object sent as the value of ui_preferences in a profile patch. */
    fun toPatchJson(): JSONObject = toJson()

    companion object {
        /** A null object yields the defaults, the same as an empty one. */
        fun fromJson(obj: JSONObject?): UiPreferencesContract =
            if (obj == null) UiPreferencesContract() else UiPreferencesContract(obj.toString())
    }
}
