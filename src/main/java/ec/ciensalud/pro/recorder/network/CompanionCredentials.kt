/*
 * Holds the credentials of a paired companion device and decides whether they are well formed,
 * including reading the subject out of a signed companion token.
 */
package ec.ciensalud.pro.recorder.network

import org.json.JSONObject
import java.util.Base64

data class CompanionCredentials(
    val serverBaseUrl: String,
    val companionToken: String,
    val deviceId: String,
    val deviceName: String,
    val professionalId: String,
    val pairedAtEpochMs: Long,
) {
    /**
     * Requires a non-blank URL, device id and professional id, plus a token of the form
     * cs_comp_v1.<base64url segment>.<64 hex chars>. It does not compare professionalId with the
     * token's subject.
     */
    val hasValidSignedFormat: Boolean
        get() =
            serverBaseUrl.isNotBlank() &&
                deviceId.isNotBlank() &&
                professionalId.isNotBlank() &&
                SIGNED_COMPANION_TOKEN_REGEX.matches(companionToken.trim())

    companion object {
        private val SIGNED_COMPANION_TOKEN_REGEX = Regex("^cs_comp_v1\\.[A-Za-z0-9_-]+\\.[0-9a-fA-F]{64}$")

        // Returns "" when the token does not have exactly three dot-separated parts, when the
        // prefix differs, when the middle segment is not valid base64url JSON, or when sub is
        // absent.
        fun extractSubjectFromSignedToken(rawToken: String): String {
            val parts = rawToken.trim().split(".")
            if (parts.size != 3 || parts[0] != "cs_comp_v1") {
                return ""
            }
            return runCatching {
                val json = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
                JSONObject(json).optString("sub", "").trim()
            }.getOrDefault("")
        }
    }
}
