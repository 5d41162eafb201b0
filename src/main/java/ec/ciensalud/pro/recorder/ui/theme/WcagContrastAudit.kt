package ec.ciensalud.pro.recorder.ui.theme

/** Resultado de auditoría de contraste WCAG para una paleta institucional. */
data class WcagContrastAudit(
    val darkTheme: Boolean,
    val palette: InstitutionalPalette,
    val tier: String,
    val textRatio: Double,
    val accentRatio: Double,
    val certified: Boolean,
    val summaryEs: String,
)
