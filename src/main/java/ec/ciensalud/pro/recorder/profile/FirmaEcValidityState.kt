/*
 * Lists the certificate validity states, each with a wire id and a Spanish display label.
 */
package ec.ciensalud.pro.recorder.profile

/**
 * Vigencia del certificado de firma.
 */
enum class FirmaEcValidityState(val id: String, val labelEs: String) {
    UNCONFIGURED("unconfigured", "No configurado"),
    VALID("valid", "Vigente"),
    EXPIRING_SOON("expiring_soon", "Por expirar"),
    EXPIRED("expired", "Expirado");

    companion object {
        /**
         * Matching is exact after trimming, so " valid " maps to VALID, but "VALID" or null gives
         * UNCONFIGURED.
         */
        fun fromWire(raw: String?): FirmaEcValidityState =
            entries.find { it.id == raw?.trim() } ?: UNCONFIGURED
    }
}
