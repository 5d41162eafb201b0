/*
 * Checks computeWcagContrastAudit for every InstitutionalPalette in light and dark mode. A second
 * test recomputes both ratios from ciensaludColorScheme's surface, onSurface and primary colours,
 * so the audit must measure the colours the scheme actually draws.
 */
package ec.ciensalud.pro.recorder.ui.theme

import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WcagContrastAuditTest {
    @Test
    fun everyPaletteIsCertifiedWithTheRatiosInItsLabel() {
        for (dark in listOf(false, true)) for (palette in InstitutionalPalette.entries) {
            val audit = computeWcagContrastAudit(dark, palette)
            assertTrue("$palette dark=$dark", audit.certified)
            assertEquals("WCAG 2.2 AAA", audit.tier)
            assertTrue(audit.textRatio >= 7.0 && audit.accentRatio >= 4.5)
            // Locale.US forces a dot decimal, e.g. "18.6:1" and not "18,6:1".
            assertTrue(audit.summaryEs.contains(String.format(java.util.Locale.US, "%.1f:1", audit.textRatio)))
        }
        assertEquals(18.6, computeWcagContrastAudit(false, InstitutionalPalette.EMERALD).textRatio, 0.05)
    }

    @Test
    fun auditMeasuresTheColoursTheSchemeDraws() {
        for (dark in listOf(false, true)) for (palette in InstitutionalPalette.entries) {
            val scheme = ciensaludColorScheme(dark, palette)
            val audit = computeWcagContrastAudit(dark, palette)
            val expected = contrast(scheme.surface.toArgb(), scheme.onSurface.toArgb())
            assertEquals("$palette dark=$dark", expected, audit.textRatio, 0.01)
            assertEquals(contrast(scheme.surface.toArgb(), scheme.primary.toArgb()), audit.accentRatio, 0.01)
        }
    }

    private fun contrast(a: Int, b: Int): Double {
        fun lum(c: Int): Double {
            // This is the sRGB linearisation from WCAG 2.x: channels at or below 0.03928 are
            // divided by 12.92, and brighter ones take the 2.4 power curve.
            fun ch(v: Int): Double = (v / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
            return 0.2126 * ch(c shr 16 and 255) + 0.7152 * ch(c shr 8 and 255) + 0.0722 * ch(c and 255)
        }
        // Putting the lighter luminance first keeps the ratio at 1 or more whatever the argument
        // order. White against black gives (1.0 + 0.05) / (0.0 + 0.05) = 21.
        val (hi, lo) = listOf(lum(a), lum(b)).sortedDescending()
        return (hi + 0.05) / (lo + 0.05)
    }
}
