/*
 * Pairs a cached doctor profile with an optional pending patch and a save time that defaults to
 * now.
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONObject

data class CachedDoctorProfileState(
    val profile: DoctorProfileSummary,
    val pendingPatchValues: JSONObject? = null,
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /**
     * An empty patch object counts the same as null.
     */
    val hasPendingPatch: Boolean
        get() = pendingPatchValues != null && pendingPatchValues.length() > 0
}
