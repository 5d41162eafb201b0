/*
 * Removes spoken hesitations and immediate repeats of common short Spanish words from transcribed
 * text using regular expressions. It then tidies the spacing and punctuation left behind and
 * returns empty text when only a lone filler remains.
 */
package ec.ciensalud.pro.recorder.audio

/**
 * Limpieza cl\u00ednica ligera de disfluencias sobre texto transcrito.
 *
 * Elimina vocalizaciones de hesitaci\u00f3n aisladas ("eh", "mmm", "ahh"), repeticiones inmediatas
 * de palabras frecuentes ("el el") y textos que quedan reducidos a una muletilla aislada.
 */
internal object ClinicalTranscriptCleaner {

    /**
     * The lookarounds match hesitations only as whole tokens, so a letter or digit on either side
     * blocks the match.
     */
    private val VOCAL_HESITATION_TOKEN_RE = Regex(
        pattern = "(?<![\\p{L}\\p{N}])(?:e+h+|e{3,}|h+e{2,}h*|e*m{2,}|u+h+|a+h+)(?![\\p{L}\\p{N}])",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    private val IMMEDIATE_STUTTER_RE = Regex(
        pattern = "(?<![\\p{L}\\p{N}])(el|la|los|las|un|una|de|del|al|en|con|por|para|que|se|le|lo|no|es|este|esta|pero|como|refiere|presenta|paciente)\\s+\\1(?![\\p{L}\\p{N}])",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    private val LONE_ABORTED_FILLER_WORDS = setOf(
        "este", "eh", "em", "mm", "mmm", "uh", "ah", "pues",
    )

    fun cleanDisfluencies(rawText: String): String {
        if (rawText.isBlank()) return ""
        val trimmed = rawText.trim()
        var out = VOCAL_HESITATION_TOKEN_RE.replace(trimmed, " ")
        // Two passes handle triple repeats: "el el el" becomes "el el" on the first pass and "el"
        // on the second.
        repeat(2) {
            out = IMMEDIATE_STUTTER_RE.replace(out) { it.groupValues[1] }
        }
        // Removes spaces before punctuation and collapses runs of separators left where tokens
        // were removed.
        out = out.replace(Regex("\\s+([,.;:!?])"), "$1")
        out = out.replace(Regex("([,.;:])(?:\\s*[,.;:])+"), "$1")
        out = out.replace(Regex("^[\\s,.;:\u2026\\-\u2013\u2014]+"), "")
        out = out.replace(Regex("[\\s,;:\u2026\\-\u2013\u2014]+$"), "")
        out = out.replace(Regex("\\s{2,}"), " ").trim()
        if (out.isEmpty()) return ""

        // Si s\u00f3lo queda una muletilla aislada, se descarta el texto.
        val folded = ClinicalAsrCatalog.foldAccentsLower(out.trim('.', ',', ';', ':', '\u2026', '!', '?'))
        // The text, with edge punctuation trimmed and passed through foldAccentsLower, is compared
        // to the filler set; a match discards the whole result.
        if (folded in LONE_ABORTED_FILLER_WORDS) {
            return ""
        }

        return out
    }
}
