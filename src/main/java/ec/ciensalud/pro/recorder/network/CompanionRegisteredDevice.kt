/*
 * Holds one device registration record and builds it from a JSON object whose snake_case keys map
 * onto the fields.
 */
package ec.ciensalud.pro.recorder.network

import org.json.JSONObject

data class CompanionRegisteredDevice(
    val deviceId: String,
    val deviceName: String,
    val platform: String = "android",
    val appVersion: String = "",
    val createdAt: String = "",
    val lastSeenAt: String = "",
    val revoked: Boolean = false,
) {
    companion object {
        /**
         * Each missing key falls back to the matching constructor default, so a record with no
         * "platform" reads as "android" and one without "revoked" counts as not revoked.
         */
        fun fromJson(obj: JSONObject): CompanionRegisteredDevice =
            CompanionRegisteredDevice(
                deviceId = obj.optString("device_id", ""),
                deviceName = obj.optString("device_name", ""),
                platform = obj.optString("platform", "android"),
                appVersion = obj.optString("app_version", ""),
                createdAt = obj.optString("created_at", ""),
                lastSeenAt = obj.optString("last_seen_at", ""),
                revoked = obj.optBoolean("revoked", false),
            )
    }
}
