/*
 * Normalizes clinical speech-recognition text in two passes. The first pass splits numbers glued
 * to units and fixes "mmHg" casing. The second pass rewrites catalog aliases into canonical
 * medication names and returns the edited text with a list of "observed → canonical" labels. Alias
 * rules are compiled once from the catalog when the object is built. Unambiguous aliases are
 * always rewritten. Context-guarded aliases are rewritten only when the patient's medication hints
 * name the target, or when clinical trigger words or a dose appear near the match. Aliases whose
 * folded form is a protected term mapping to a different name are dropped at compile time.
 */
package ec.ciensalud.pro.recorder.audio

import java.util.Locale

class ClinicalAsrLexiconNormalizer(
    private val catalog: ClinicalAsrCatalog = ClinicalAsrCatalog.load(),
) {
    /**
     * One alias compiled once. The folded copies let source and target be compared without accents
     * or case.
     */
    private data class CompiledAliasRule(
        val sourcePhrase: String,
        val sourceFolded: String,
        val targetCanonical: String,
        val targetFolded: String,
        val regex: Regex,
        val isMultiWord: Boolean,
    )

    private val unambiguousRules: List<CompiledAliasRule> =
        catalog.unambiguousAliases.entries
            // Orden determinista: primero frases con mas palabras, luego las mas largas.
            .sortedWith(
                compareByDescending<Map.Entry<String, String>> {
                    it.key.trim().split(WHITESPACE_REGEX).size
                }.thenByDescending { it.key.length },
            )
            .mapNotNull { (keyPhrase, targetMed) ->
                val source = keyPhrase.trim()
                val sourceFolded = ClinicalAsrCatalog.foldAccentsLower(source)
                val targetFolded = ClinicalAsrCatalog.foldAccentsLower(targetMed)
                // A protected term may map only to itself, so identity entries survive and still
                // normalize casing.
                if (sourceFolded in catalog.lasaProtectedFoldedTerms && sourceFolded != targetFolded) {
                    null
                } else {
                    // Each word is escaped literally and joined by \s+, so an alias still matches
                    // when the dictation has extra spaces or a line break between its words. The
                    // lookarounds below stop a match inside a longer word or number.
                    val bodySource = source.split(WHITESPACE_REGEX).joinToString(separator = "\\s+") { Regex.escape(it) }
                    CompiledAliasRule(
                        sourcePhrase = source,
                        sourceFolded = sourceFolded,
                        targetCanonical = targetMed,
                        targetFolded = targetFolded,
                        regex = Regex(
                            pattern = "(?<![\\p{L}\\p{N}])($bodySource)(?![\\p{L}\\p{N}])",
                            option = RegexOption.IGNORE_CASE,
                        ),
                        isMultiWord = source.contains(' '),
                    )
                }
            }

    /**
     * Guarded aliases are ordered by character length only, with no word-count priority.
     */
    private val guardedRules: List<CompiledAliasRule> =
        catalog.contextGuardedAliases.entries
            .sortedByDescending { it.key.length }
            .mapNotNull { (keyPhrase, targetMed) ->
                val source = keyPhrase.trim()
                val sourceFolded = ClinicalAsrCatalog.foldAccentsLower(source)
                val targetFolded = ClinicalAsrCatalog.foldAccentsLower(targetMed)
                if (sourceFolded in catalog.lasaProtectedFoldedTerms && sourceFolded != targetFolded) {
                    null
                } else {
                    val bodySource = source.split(WHITESPACE_REGEX).joinToString(separator = "\\s+") { Regex.escape(it) }
                    CompiledAliasRule(
                        sourcePhrase = source,
                        sourceFolded = sourceFolded,
                        targetCanonical = targetMed,
                        targetFolded = targetFolded,
                        regex = Regex(
                            pattern = "(?<![\\p{L}\\p{N}])($bodySource)(?![\\p{L}\\p{N}])",
                            option = RegexOption.IGNORE_CASE,
                        ),
                        isMultiWord = source.contains(' '),
                    )
                }
            }

    private val gluedUnitRegex = Regex(
        pattern = "(?<![\\p{L}])(\\d+(?:[.,]\\d+)?)(mg|mcg|ml|kg|mmhg|lpm|rpm|miligramos|miligramo)(?![\\p{L}])",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    private val mmHgCaseRegex = Regex(
        pattern = "(?<![\\p{L}])mmhg(?![\\p{L}])",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Used only by the guarded-alias context check to spot a nearby dose such as "5 gotas".
     */
    private val dosageNearbyRegex = Regex(
        pattern = "\\b\\d+(?:[.,]\\d+)?\\s*(?:mg|mcg|ml|gotas|miligramos?)\\b",
        option = RegexOption.IGNORE_CASE,
    )

    fun normalize(
        cleanedInput: String,
        patientMedicationHints: Set<String> = emptySet(),
        /** Texto previo, usado para buscar contexto clinico cerca de los alias con guarda. */
        recentPrecedingContext: String = "",
    ): Pair<String, List<String>> {
        // Whitespace-only input yields an empty string, not the original whitespace.
        if (cleanedInput.isBlank()) return "" to emptyList()
        var normalized = cleanedInput
        // An insertion-ordered set keeps labels in first-seen order and reports a repeated rewrite
        // only once.
        val changeLabels = linkedSetOf<String>()

        normalized = gluedUnitRegex.replace(normalized) { m ->
            val n = m.groupValues[1]
            val u = m.groupValues[2]
            // "120MMHG" becomes "120 mmHg", while other units are lowercased.
            val out = if (u.equals("mmhg", ignoreCase = true)) "mmHg" else u.lowercase()
            "$n $out"
        }
        // Catches a standalone "MMHG" that has no number attached.
        normalized = mmHgCaseRegex.replace(normalized, "mmHg")

        // Each rule rewrites the output of the rules before it, so the sort order above decides
        // overlaps.
        unambiguousRules.forEach { rule ->
            if (rule.regex.containsMatchIn(normalized)) {
                normalized = rule.regex.replace(normalized) { match ->
                    val observed = match.value
                    val styled = applyCaseStyle(observed, rule.targetCanonical)
                    // An alias that differs only in case or accents is rewritten silently, with no
                    // label.
                    if (rule.sourceFolded != rule.targetFolded) {
                        changeLabels += "${observed.lowercase().replace(WHITESPACE_REGEX, " ")} → ${rule.targetCanonical}"
                    }
                    styled
                }
            }
        }

        val hintsFolded = patientMedicationHints
            .map { ClinicalAsrCatalog.foldAccentsLower(it) }
            .toSet()
        guardedRules.forEach { gr ->
            if (!gr.regex.containsMatchIn(normalized)) return@forEach
            // Computed once per rule. The substring test lets a hint such as "losartan potasico"
            // confirm the target "losartan".
            val patientListMatchesTarget =
                gr.targetFolded in hintsFolded || hintsFolded.any { it.contains(gr.targetFolded) }
            normalized = gr.regex.replace(normalized) { match ->
                // Usa el texto ya parcialmente reemplazado para no desplazar indices
                // por reemplazos ocurridos antes en este mismo String.
                val shouldReplace =
                    patientListMatchesTarget ||
                        hasClinicalPosologyContextAround(
                            fullText = normalized,
                            matchStart = match.range.first,
                            matchEndExclusive = match.range.last + 1,
                            recentPrecedingContext = recentPrecedingContext,
                        )
                if (shouldReplace) {
                    val observed = match.value
                    // Here a label is recorded for every rewrite, even when only case differs.
                    changeLabels += "${observed.lowercase().replace(WHITESPACE_REGEX, " ")} → ${gr.targetCanonical}"
                    applyCaseStyle(observed, gr.targetCanonical)
                } else {
                    match.value
                }
            }
        }

        return normalized to changeLabels.toList()
    }

    /**
     * Busca disparadores clinicos en hasta 5 tokens a cada lado (completando con el contexto previo)
     * o una dosis a menos de 45 caracteres del alias.
     */
    private fun hasClinicalPosologyContextAround(
        fullText: String,
        matchStart: Int,
        matchEndExclusive: Int,
        recentPrecedingContext: String = "",
    ): Boolean {
        val pre = fullText.substring(0, matchStart)
        val preTok = pre.split(NON_WORD_REGEX).filter { it.isNotBlank() }
        // Example: with 2 tokens before the match and a non-blank prior context, the last 3
        // context tokens are prepended, giving 5 in all.
        val prevPart = if (preTok.size < 5 && recentPrecedingContext.isNotBlank()) {
            val pt = recentPrecedingContext.split(NON_WORD_REGEX).filter { it.isNotBlank() }
            pt.takeLast(5 - preTok.size) + preTok
        } else {
            preTok.takeLast(5)
        }
        val postTok = fullText.substring(matchEndExclusive)
            .split(NON_WORD_REGEX)
            .filter { it.isNotBlank() }
            .take(5)
        val tokens = prevPart + postTok
        val foldedTokens = tokens.map(ClinicalAsrCatalog::foldAccentsLower)
        // Tokens are folded before the lookup, so only trigger entries stored in folded lowercase
        // can match.
        if (foldedTokens.any { it in catalog.clinicalContextTriggers }) {
            return true
        }
        // A match at 10 until 18 in a 100-character text checks characters 0 to 63. The prior
        // context is not searched for doses.
        val aStart = (matchStart - 45).coerceAtLeast(0)
        val aEnd = (matchEndExclusive + 45).coerceAtMost(fullText.length)
        val span = fullText.substring(aStart, aEnd)
        return dosageNearbyRegex.containsMatchIn(span)
    }

    private fun applyCaseStyle(original: String, canonicalTarget: String): String {
        // Only the first letter's case is carried over. "IBU" gives a capitalized canonical name,
        // not an all-caps one. Input with no letters returns the canonical name unchanged.
        val first = original.firstOrNull { it.isLetter() }
        return if (first?.isUpperCase() == true && canonicalTarget.isNotEmpty()) {
            canonicalTarget.replaceFirstChar { ch ->
                if (ch.isLowerCase()) {
                    // Titlecase uses Spanish (Ecuador) locale rules.
                    ch.titlecase(Locale.forLanguageTag("es-EC"))
                } else {
                    ch.toString()
                }
            }
        } else {
            canonicalTarget
        }
    }

    companion object {
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Splitting can produce empty edge tokens, which callers filter out as blank.
         */
        private val NON_WORD_REGEX = Regex("[^\\p{L}\\p{N}]+")
    }
}
