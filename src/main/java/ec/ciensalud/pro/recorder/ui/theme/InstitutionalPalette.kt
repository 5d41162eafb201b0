/*
 * Lists the four institutional colour identities. Each one carries a Spanish display label, an
 * affinity tag string and an opaque ARGB swatch stored as a Long, whose leading 0xFF byte is full
 * alpha.
 */
package ec.ciensalud.pro.recorder.ui.theme

/** Identidad cromática institucional. */
enum class InstitutionalPalette(
    val labelEs: String,
    val affinity: String,
    val swatchHex: Long,
) {
    EMERALD(
        labelEs = "Salvia Esmeralda",
        affinity = "feminine_botanical",
        swatchHex = 0xFF38946C,
    ),
    AMETHYST(
        labelEs = "Malva Lavanda",
        affinity = "feminine_delicate",
        swatchHex = 0xFF6E5294,
    ),
    SAPPHIRE(
        labelEs = "Azul Zafiro",
        affinity = "masculine_executive",
        swatchHex = 0xFF386E9C,
    ),
    OBSIDIAN(
        labelEs = "Naranja Ámbar",
        affinity = "masculine_architectural",
        swatchHex = 0xFFB56338,
    ),
}
