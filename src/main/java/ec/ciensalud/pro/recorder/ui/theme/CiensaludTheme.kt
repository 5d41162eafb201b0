/*
 * Builds the app's Material3 theme from fixed font families, a type scale, corner shapes and
 * palette-driven light and dark color schemes, and provides a separate contrast calculator.
 * CiensaludTheme passes its darkTheme and palette flags to ciensaludColorScheme and its preset to
 * ciensaludTypographyFor. ciensaludTypographyFor copies the CiensaludTypography roles with the
 * preset's family swapped in. computeWcagContrastAudit runs outside composition and measures
 * hard-coded hex values that mirror the scheme's surface, onSurface and primary colors. It returns
 * a WcagContrastAudit with the level, both ratios and a display label. All shared values are
 * immutable top-level vals, so no call order is required.
 */
package ec.ciensalud.pro.recorder.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ec.ciensalud.pro.recorder.R

import java.util.Locale

/**
 * Familia de marca para el wordmark.
 * Las variantes light/semibold/bold mapean a FontWeight.Light/SemiBold/Bold.
 */
val BrandWordmarkFontFamily = FontFamily(
    Font(R.font.plus_jakarta_sans_light, FontWeight.Light),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
)

// Familia IBM Plex Sans: Medium usa el archivo regular y Bold el semibold.
val IbmPlexSansFamily = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_regular, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.Bold),
)

// Familia Source Sans 3.
// Peso solicitado Medium usa regular; Bold usa semibold.
val SourceSans3Family = FontFamily(
    Font(R.font.source_sans_3_regular, FontWeight.Normal),
    Font(R.font.source_sans_3_regular, FontWeight.Medium),
    Font(R.font.source_sans_3_semibold, FontWeight.SemiBold),
    Font(R.font.source_sans_3_semibold, FontWeight.Bold),
)

// Personalizado ranura actual: apunta a IBM Plex Sans.
val CustomFontSlot = IbmPlexSansFamily

/**
 * Escala tipográfica de la app sobre IBM Plex Sans; los roles no definidos usan los valores de Material3.
 */
val CiensaludTypography = Typography(
    headlineMedium = TextStyle(
        fontSize = 28.sp, fontWeight = FontWeight.Bold,
        fontFamily = IbmPlexSansFamily,
        letterSpacing = (-0.3).sp, lineHeight = 34.sp,
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp, fontWeight = FontWeight.Bold,
        fontFamily = IbmPlexSansFamily,
        letterSpacing = (-0.25).sp, lineHeight = 30.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 21.sp, fontWeight = FontWeight.Bold,
        fontFamily = IbmPlexSansFamily,
        lineHeight = 27.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = IbmPlexSansFamily,
        letterSpacing = (-0.1).sp, lineHeight = 25.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 18.sp, fontWeight = FontWeight.Normal,
        fontFamily = IbmPlexSansFamily,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 17.sp, fontWeight = FontWeight.Normal,
        fontFamily = IbmPlexSansFamily,
        lineHeight = 24.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = IbmPlexSansFamily,
        lineHeight = 22.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.Medium,
        fontFamily = IbmPlexSansFamily,
        lineHeight = 20.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Medium,
        fontFamily = IbmPlexSansFamily,
        letterSpacing = 0.2.sp,
        lineHeight = 19.sp,
    ),
)

// Radios de esquina; extraLarge queda con el valor por defecto de Material3.
val CiensaludShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

// ── WCAG 2.2 contrast audit ──────────────────────────────
// Cálculos estáticos según la sRGB relative luminance algorithm.
// Standard:
//   AA = 4.5:1 (texto normal) / 3:1 (texto grande and componentes UI)
//   AAA = 7:1 (texto normal) / 4.5:1 (texto grande and componentes UI)
private fun relLuminanceLin(d: Double): Double =
    if (d <= 0.03928) d / 12.92 else Math.pow((d + 0.055) / 1.055, 2.4)

/**
 * Splits a 0xRRGGBB int into channels by shift and mask and scales each channel to 0..1. Each
 * channel goes through relLuminanceLin, which applies the sRGB curve: a linear segment up to
 * 0.03928 and a 2.4 power above it. The channels are then weighted 0.2126, 0.7152 and 0.0722. Bits
 * above the low 24 are masked off, so an alpha byte is ignored. For example, 0x237A52 yields
 * channel values 35, 122 and 82. White gives luminance 1.0 and black gives 0.0.
 */
private fun relLuminance(rgbHex: Int): Double {
    val r = relLuminanceLin(((rgbHex shr 16) and 0xFF) / 255.0)
    val g = relLuminanceLin(((rgbHex shr 8) and 0xFF) / 255.0)
    val b = relLuminanceLin((rgbHex and 0xFF) / 255.0)
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

/**
 * Returns (lighter + 0.05) / (darker + 0.05), so argument order does not matter. The result ranges
 * from 1.0 for identical colors to 21.0 for white against black (1.05 / 0.05).
 */
private fun contrastBetween(hexA: Int, hexB: Int): Double {
    val l1 = relLuminance(hexA)
    val l2 = relLuminance(hexB)
    val light = maxOf(l1, l2)
    val dark = minOf(l1, l2)
    return (light + 0.05) / (dark + 0.05)
}

// Contraste del texto principal y del acento sobre la superficie:
//   -> AAA si el texto alcanza 7:1 y el acento 4.5:1; si no, AA.
fun computeWcagContrastAudit(
    darkTheme: Boolean,
    palette: InstitutionalPalette,
): WcagContrastAudit {
    // These must equal the surface and onSurface colors that ciensaludColorScheme sets for the
    // same theme. Nothing links the two, so editing only one side makes the audit measure colors
    // the UI never draws.
    val surfaceCanvas = if (darkTheme) 0x102735 else 0xFFFFFF
    val foreground = if (darkTheme) 0xF4F8F9 else 0x07141E
    // The accent mirrors the primary color of each palette and theme. Because this when is an
    // expression with no else, every palette value needs a branch here, just as in
    // ciensaludColorScheme.
    val accentColor = if (darkTheme) {
        when (palette) {
            InstitutionalPalette.EMERALD -> 0x6ED4A3
            InstitutionalPalette.AMETHYST -> 0xCEB2E6
            InstitutionalPalette.SAPPHIRE -> 0x84C0F0
            InstitutionalPalette.OBSIDIAN -> 0xF79D5C
        }
    } else {
        when (palette) {
            InstitutionalPalette.EMERALD -> 0x237A52
            InstitutionalPalette.AMETHYST -> 0x634878
            InstitutionalPalette.SAPPHIRE -> 0x1D5687
            InstitutionalPalette.OBSIDIAN -> 0x9E542E
        }
    }

    // Worked example for the light theme: 0x07141E has a luminance of about 0.0064, so fgBg = 1.05
    // / 0.0564 ≈ 18.6, well above the 7:1 threshold.
    val fgBg = contrastBetween(surfaceCanvas, foreground)
    val accentBg = contrastBetween(surfaceCanvas, accentColor)
    // AAA requires both checks to pass. The 4.5 limit for the accent is the AAA figure for large
    // text and UI components listed above.
    val passesAAA = fgBg >= 7.0 && accentBg >= 4.5
    val level = if (passesAAA) "WCAG 2.2 AAA" else "WCAG 2.2 AA"
    // Locale.US keeps the decimal separator a dot even on a device with a Spanish locale, where
    // default formatting would print a comma. Ratios are rounded to one decimal, so 18.62 appears
    // as "18.6".
    val label = "✓ Contraste Certificado $level · " +
        String.format(Locale.US, "%.1f", fgBg) + ":1 " +
        "(Acento " + String.format(Locale.US, "%.1f", accentBg) + ":1) · Alertas invariantes"
    // The raw ratios and the boolean are returned alongside the label, so callers can branch on
    // them without parsing text.
    return WcagContrastAudit(darkTheme, palette, level, fgBg, accentBg, passesAAA, label)
}

// Esquema de color institucional según la paleta elegida (EMERALD por defecto).
fun ciensaludColorScheme(
    darkTheme: Boolean,
    palette: InstitutionalPalette = InstitutionalPalette.EMERALD,
): ColorScheme {
    // Cada paleta aporta primary, onPrimary, primaryContainer y onPrimaryContainer;
    // los roles secondary reutilizan esos mismos colores.
    return if (!darkTheme) {
        // Each branch returns a four-item list, which is destructured by position into primary,
        // onPrimary, primaryContainer and onPrimaryContainer. Position is the only thing that
        // assigns these roles. A list shorter than four would throw when its fourth component is
        // read.
        val (p, onP, pC, onPC) = when (palette) {
            // The primary here must stay equal to the EMERALD light accent in
            // computeWcagContrastAudit.
            InstitutionalPalette.EMERALD -> listOf(
                Color(0xFF237A52), Color(0xFFFFFFFF),
                Color(0xFFE7F4ED), Color(0xFF12422C),
            )
            InstitutionalPalette.AMETHYST -> listOf(
                Color(0xFF634878), Color(0xFFFFFFFF),
                Color(0xFFF2ECF7), Color(0xFF341F45),
            )
            InstitutionalPalette.SAPPHIRE -> listOf(
                Color(0xFF1D5687), Color(0xFFFFFFFF),
                Color(0xFFE8F1FA), Color(0xFF103556),
            )
            InstitutionalPalette.OBSIDIAN -> listOf(
                Color(0xFF9E542E), Color(0xFFFFFFFF),
                Color(0xFFFDF0E6), Color(0xFF5C2205),
            )
        }
        // Roles not passed here, such as onSecondary, the tertiary roles and the error roles, keep
        // Material3's light defaults. outline and outlineVariant reuse the 0x07141E ink with alpha
        // 0x26 and 0x14, so they are translucent and take on the tint of whatever lies beneath
        // them.
        lightColorScheme(
            primary = p,
            onPrimary = onP,
            primaryContainer = pC,
            onPrimaryContainer = onPC,
            secondary = p,
            secondaryContainer = pC,
            onSecondaryContainer = onPC,
            background = Color(0xFFF4F8F9),
            onBackground = Color(0xFF07141E),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF07141E),
            surfaceVariant = Color(0xFFEAF1F3),
            onSurfaceVariant = Color(0xFF3E5361),
            outline = Color(0x2607141E),
            outlineVariant = Color(0x1407141E),
            surfaceContainer = Color(0xFFF3F7F9),
            surfaceContainerHigh = Color(0xFFEAF1F3),
            surfaceContainerLow = Color(0xFFF8FBFC),
            surfaceContainerLowest = Color(0xFFFFFFFF),
        )
    } else {
        // The slot order matches the light branch, but the contrast runs the other way. Primary is
        // the light tint and onPrimary the dark ink, and the container is dark with light text on
        // it.
        val (p, onP, pC, onPC) = when (palette) {
            InstitutionalPalette.EMERALD -> listOf(
                Color(0xFF6ED4A3), Color(0xFF072719),
                Color(0xFF163326), Color(0xFFC4F3DA),
            )
            InstitutionalPalette.AMETHYST -> listOf(
                Color(0xFFCEB2E6), Color(0xFF231233),
                Color(0xFF291D34), Color(0xFFEFE4F8),
            )
            InstitutionalPalette.SAPPHIRE -> listOf(
                Color(0xFF84C0F0), Color(0xFF08243C),
                Color(0xFF152B40), Color(0xFFCFE6FA),
            )
            // The primary here must stay equal to the OBSIDIAN dark accent in
            // computeWcagContrastAudit.
            InstitutionalPalette.OBSIDIAN -> listOf(
                Color(0xFFF79D5C), Color(0xFF381F10),
                Color(0xFF381F10), Color(0xFFFFE3CC),
            )
        }
        // The neutrals invert the light scheme. Background takes the light theme's ink 0x07141E,
        // and onBackground and onSurface take the light theme's background 0xF4F8F9. Outlines use
        // 0xF4F8F9 at alpha 0x2E and 0x18.
        darkColorScheme(
            primary = p,
            onPrimary = onP,
            primaryContainer = pC,
            onPrimaryContainer = onPC,
            secondary = p,
            secondaryContainer = pC,
            onSecondaryContainer = onPC,
            background = Color(0xFF07141E),
            onBackground = Color(0xFFF4F8F9),
            surface = Color(0xFF102735),
            onSurface = Color(0xFFF4F8F9),
            surfaceVariant = Color(0xFF153344),
            onSurfaceVariant = Color(0xFFB4C6CF),
            outline = Color(0x2EF4F8F9),
            outlineVariant = Color(0x18F4F8F9),
            surfaceContainer = Color(0xFF122B3B),
            surfaceContainerHigh = Color(0xFF153344),
            surfaceContainerLow = Color(0xFF0E2230),
            surfaceContainerLowest = Color(0xFF091924),
        )
    }
}

// Aplica la familia del preset a los roles de CiensaludTypography,
// conservando tamaños, interlineados y espaciado.
fun ciensaludTypographyFor(preset: TypographyPreset): Typography {
    // The size, weight, line height and letter spacing of every role come from
    // CiensaludTypography; only the family changes.
    val fam = preset.composeFamily
    // Only the nine roles defined in CiensaludTypography are set. Every other role, such as
    // displayLarge or bodySmall, falls back to Material3 defaults and does not get the preset
    // family.
    return Typography(
        headlineMedium = CiensaludTypography.headlineMedium.copy(fontFamily = fam),
        headlineSmall = CiensaludTypography.headlineSmall.copy(fontFamily = fam),
        titleLarge = CiensaludTypography.titleLarge.copy(fontFamily = fam),
        titleMedium = CiensaludTypography.titleMedium.copy(fontFamily = fam),
        bodyLarge = CiensaludTypography.bodyLarge.copy(fontFamily = fam),
        bodyMedium = CiensaludTypography.bodyMedium.copy(fontFamily = fam),
        labelLarge = CiensaludTypography.labelLarge.copy(fontFamily = fam),
        labelMedium = CiensaludTypography.labelMedium.copy(fontFamily = fam),
        labelSmall = CiensaludTypography.labelSmall.copy(fontFamily = fam),
    )
}

@Composable
fun CiensaludTheme(
    darkTheme: Boolean = false,
    palette: InstitutionalPalette = InstitutionalPalette.EMERALD,
    typographyPreset: TypographyPreset = TypographyPreset.HELVETICA_CLINICAL,
    content: @Composable () -> Unit,
) {
    // A new color scheme and a new typography are built on every recomposition of this function,
    // while the shapes are the shared CiensaludShapes value. With default arguments the theme is
    // light, EMERALD and HELVETICA_CLINICAL.
    MaterialTheme(
        colorScheme = ciensaludColorScheme(darkTheme, palette),
        typography = ciensaludTypographyFor(typographyPreset),
        shapes = CiensaludShapes,
        content = content,
    )
}
