package ec.ciensalud.pro.recorder.ui.theme

import androidx.compose.ui.text.font.FontFamily

/** Tipografías clínicas del Grabador. */
enum class TypographyPreset(
    val id: String,
    val labelEs: String,
    val composeFamily: FontFamily,
) {
    /** Precisión (IBM Plex Sans). */
    HELVETICA_CLINICAL(
        id = "helvetica_clinical",
        labelEs = "Precisión",
        composeFamily = IbmPlexSansFamily,
    ),
    /** Editorial (Source Sans 3). */
    JAKARTA_LIGHT(
        id = "jakarta_light",
        labelEs = "Editorial",
        composeFamily = SourceSans3Family,
    ),
    /** Técnica (monospace). */
    MANROPE_CLINICAL(
        id = "manrope_clinical",
        labelEs = "Técnica",
        composeFamily = FontFamily.Monospace,
    ),
}
