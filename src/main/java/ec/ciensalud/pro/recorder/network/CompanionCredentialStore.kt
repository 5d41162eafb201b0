/*
 * Keeps one set of companion credentials in an encrypted file under the given directory, and
 * parses the JSON QR payloads used for pairing. save trims and validates the credentials,
 * serializes them to JSON and encrypts them with a fixed associated-data label. load reverses
 * those steps and deletes the file when reading, decryption, parsing or validation fails, so a bad
 * file is removed on the first read. The three file methods are synchronized on the instance, so a
 * read, write and delete never run at the same time.
 */
package ec.ciensalud.pro.recorder.network

import ec.ciensalud.pro.recorder.vault.AesGcmVaultCrypto
import org.json.JSONObject
import java.io.File

class CompanionCredentialStore(
    private val storageDir: File,
    private val crypto: AesGcmVaultCrypto = AesGcmVaultCrypto(),
) {
    init {
        // Runs before any file access so that writeBytes in save has a parent directory; the
        // result of mkdirs is ignored.
        storageDir.mkdirs()
    }

    private val credFile = File(storageDir, "companion_credentials.enc")
    /**
     * Passed as associated data to both encryption and decryption, so a stored blob only decrypts
     * with this same label.
     */
    private val aad = "ciensalud.companion.credentials.v1".toByteArray(Charsets.UTF_8)

    @Synchronized
    fun load(): CompanionCredentials? {
        if (!credFile.exists()) {
            return null
        }
        return runCatching {
            val packed = credFile.readBytes()
            val plain = crypto.decryptPacked(packed, aad)
            val obj = JSONObject(String(plain, Charsets.UTF_8))
            val companionToken = obj.optString("companionToken", "").trim()
            // When no professionalId is stored, it falls back to the token's sub claim; for
            // example, a token payload of {"sub":"p1"} yields "p1".
            val professionalId = obj.optString("professionalId", "").trim()
                .ifBlank { CompanionCredentials.extractSubjectFromSignedToken(companionToken) }
            CompanionCredentials(
                serverBaseUrl = obj.optString("serverBaseUrl", "").trim(),
                companionToken = companionToken,
                deviceId = obj.optString("deviceId", "").trim(),
                deviceName = obj.optString("deviceName", "Android · Mandil").trim(),
                professionalId = professionalId,
                pairedAtEpochMs = obj.optLong("pairedAtEpochMs", 0L),
            )
        }.getOrNull()?.takeIf { it.hasValidSignedFormat } ?: run {
            // Unreadable or invalid stored credentials are discarded.
            clear()
            null
        }
    }

    @Synchronized
    fun save(creds: CompanionCredentials) {
        // Fills professionalId before validation so that a caller can pass it blank and let the
        // signed token supply it.
        val professionalId = creds.professionalId.trim()
            .ifBlank { CompanionCredentials.extractSubjectFromSignedToken(creds.companionToken) }
        val sanitized = creds.copy(
            serverBaseUrl = creds.serverBaseUrl.trim().trimEnd('/'),
            companionToken = creds.companionToken.trim(),
            deviceId = creds.deviceId.trim(),
            deviceName = creds.deviceName.trim().ifBlank { "Android · Mandil" },
            professionalId = professionalId,
        )
        // Throws IllegalArgumentException before anything is written, which leaves any existing
        // file untouched.
        require(sanitized.hasValidSignedFormat) {
            "Credencial Companion inválida: se exige token firmado cs_comp_v1 y sujeto 1:1."
        }
        val obj = JSONObject()
        obj.put("serverBaseUrl", sanitized.serverBaseUrl)
        obj.put("companionToken", sanitized.companionToken)
        obj.put("deviceId", sanitized.deviceId)
        obj.put("deviceName", sanitized.deviceName)
        obj.put("professionalId", sanitized.professionalId)
        obj.put("pairedAtEpochMs", sanitized.pairedAtEpochMs)
        val packed = crypto.encryptPacked(obj.toString().toByteArray(Charsets.UTF_8), aad)
        credFile.writeBytes(packed)
    }

    @Synchronized
    fun clear() {
        if (credFile.exists()) {
            credFile.delete()
        }
    }

    companion object {
        data class ParsedQrPayload(
            val baseUrl: String?,
            val pairingId: String?,
            val qrToken: String?,
            val qrAuthMode: String? = null,
        )

        /**
         * Accepts two shapes. The first is the QR-auth schema, which uses the short keys s, m, u
         * and t, falls back to their long names, and defaults the mode to "bind". The second is
         * the pair.v1 shape, identified by the key v. Returns null for input that is not a JSON
         * object, for malformed JSON, for an unknown schema, or for a QR-auth payload without a
         * token.
         */
        fun tryParseQrPayload(rawInput: String): ParsedQrPayload? {
            val raw = rawInput.trim()
            if (!raw.startsWith("{")) {
                return null
            }
            return runCatching {
                val obj = JSONObject(raw)
                val schema = obj.optString("s", "").ifBlank { obj.optString("schema", "") }
                if (schema == "ciensalud.mandil_qr_auth.v1" || schema == "cs_qr_v1") {
                    val qrAuthMode = obj.optString("m", "").ifBlank { obj.optString("mode", "bind") }
                    val baseUrl = obj.optString("u", "").ifBlank { obj.optString("base_url", "") }.ifBlank { null }
                    val qrToken = obj.optString("t", "").ifBlank { obj.optString("qr_token", "") }.ifBlank { null }
                    if (qrToken.isNullOrBlank()) {
                        // Returns from tryParseQrPayload itself, because the runCatching lambda is
                        // inlined.
                        return null
                    }
                    return ParsedQrPayload(baseUrl = baseUrl, pairingId = null, qrToken = qrToken, qrAuthMode = qrAuthMode)
                }
                if (obj.optString("v") != "ciensalud.pair.v1") {
                    return null
                }
                // Every pair.v1 field may be null; this branch requires none of them to be
                // present.
                ParsedQrPayload(
                    baseUrl = obj.optString("base_url", "").ifBlank { null },
                    pairingId = obj.optString("pairing_id", "").ifBlank { null },
                    qrToken = obj.optString("qr_token", "").ifBlank { null },
                    qrAuthMode = null,
                )
            }.getOrNull()
        }
    }
}
