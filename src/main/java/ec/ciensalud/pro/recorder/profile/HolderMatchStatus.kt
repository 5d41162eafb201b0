/*
 * Lists the holder match outcomes by wire id.
 */
package ec.ciensalud.pro.recorder.profile

/**
 * Resultado del cotejo del titular del certificado de firma.
 */
enum class HolderMatchStatus(val id: String) {
    UNVERIFIED("unverified"),
    VERIFIED("verified"),
    MISMATCH("mismatch");

    companion object {
        /**
         * Trimmed, case-sensitive match; null, unknown or differently cased input gives
         * UNVERIFIED.
         */
        fun fromWire(raw: String?): HolderMatchStatus =
            entries.find { it.id == raw?.trim() } ?: UNVERIFIED
    }
}
