/*
 * Holds a summary of a signing certificate and converts it to and from a flat JSONObject with
 * snake_case keys. toJson writes every field, with enum fields written as their id strings.
 * fromJson reads them back through the enums' fromWire, and any missing key falls back to the
 * constructor default. daysRemaining is the only nullable field.
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONObject

/**
 * Resumen del certificado de firma digital (sin la clave privada).
 */
data class FirmaEcCertificateSummary(
    val configured: Boolean = false,
    val status: FirmaEcValidityState = FirmaEcValidityState.UNCONFIGURED,
    val canSign: Boolean = false,
    val subjectCn: String = "",
    val subjectNationalId: String = "",
    val holderMatchStatus: HolderMatchStatus = HolderMatchStatus.UNVERIFIED,
    val issuerCn: String = "",
    val accreditedEntity: String = "",
    val serialNumber: String = "",
    val notValidBefore: String = "",
    val notValidAfter: String = "",
    val certSha256: String = "",
    val chainCount: Int = 0,
    val daysRemaining: Int? = null,
) {
    /**
     * Keys and enum ids here must match what fromJson reads, or a round trip silently resets
     * fields to defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("configured", configured)
        put("status", status.id)
        put("can_sign", canSign)
        put("subject_cn", subjectCn)
        put("subject_national_id", subjectNationalId)
        put("holder_match_status", holderMatchStatus.id)
        put("issuer_cn", issuerCn)
        put("accredited_entity", accreditedEntity)
        put("serial_number", serialNumber)
        put("not_valid_before", notValidBefore)
        put("not_valid_after", notValidAfter)
        put("cert_sha256", certSha256)
        put("chain_count", chainCount)
        // A null daysRemaining is written as JSONObject.NULL, so the key stays present and
        // fromJson reads it back as null.
        if (daysRemaining == null) put("days_remaining", JSONObject.NULL) else put("days_remaining", daysRemaining)
    }

    companion object {
        /**
         * A null object yields the all-default summary: UNCONFIGURED, cannot sign, UNVERIFIED
         * holder.
         */
        fun fromJson(obj: JSONObject?): FirmaEcCertificateSummary = if (obj == null) {
            FirmaEcCertificateSummary()
        } else {
            // daysRemaining is set only when the key exists and is not JSON null. For example, 30
            // gives 30, while a missing key or an explicit null both give null.
            FirmaEcCertificateSummary(
                configured = obj.optBoolean("configured", false),
                status = FirmaEcValidityState.fromWire(obj.optString("status", "unconfigured")),
                canSign = obj.optBoolean("can_sign", false),
                subjectCn = obj.optString("subject_cn", ""),
                subjectNationalId = obj.optString("subject_national_id", ""),
                holderMatchStatus = HolderMatchStatus.fromWire(obj.optString("holder_match_status", "unverified")),
                issuerCn = obj.optString("issuer_cn", ""),
                accreditedEntity = obj.optString("accredited_entity", ""),
                serialNumber = obj.optString("serial_number", ""),
                notValidBefore = obj.optString("not_valid_before", ""),
                notValidAfter = obj.optString("not_valid_after", ""),
                certSha256 = obj.optString("cert_sha256", ""),
                chainCount = obj.optInt("chain_count", 0),
                daysRemaining = if (obj.has("days_remaining") && !obj.isNull("days_remaining")) obj.optInt("days_remaining") else null,
            )
        }
    }
}
