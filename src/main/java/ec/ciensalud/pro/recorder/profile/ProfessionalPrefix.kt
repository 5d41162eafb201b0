/*
 * Lists the title prefixes a practitioner may put before their full name, each printed exactly as
 * its token, and maps a saved token back to its entry.
 */
package ec.ciensalud.pro.recorder.profile

/**
 * Catálogo de prefijos profesionales (títulos / grados) que el médico
 * puede anteponer a su nombre completo.
 *
 * Los [token]s se escriben TAL CUAL van a imprimirse, con la abreviatura
 * ya incluida (ej. `Dr.`).
 */
enum class ProfessionalPrefix(val token: String) {
    /**
     * The empty token is also the fallback for unknown text, and it matches null or blank input,
     * since those trim to "".
     */
    NONE(""),
    DR("Dr."),
    DRA("Dra."),
    MD("Md."),
    MED("Méd."),
    ESP("Esp."),
    MGS("Mgs."),
    MSC("MSc."),
    PHD("PhD."),
    LIC("Lic."),
    OBST("Obst."),
    ENF("Enf."),
    PSIC("Psic."),
    ODONT("Odont."),
    QF("QF."),
    BIOQ("Bioq."),
    ING("Ing."),
    SR("Sr."),
    SRA("Sra.");

    companion object {
        /** Resuelve un token ya guardado a su enum; sin coincidencia → NONE. */
        fun fromToken(raw: String?): ProfessionalPrefix {
            val t = raw?.trim().orEmpty()
            // Matching ignores case, so " dra. " resolves to DRA. Entries are checked in
            // declaration order.
            return entries.firstOrNull { it.token.equals(t, ignoreCase = true) } ?: NONE
        }
    }
}
