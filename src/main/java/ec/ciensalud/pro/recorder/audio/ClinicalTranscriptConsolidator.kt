/*
 * Turns time-stamped transcript entries into ordered clinical blocks, either interview paragraphs
 * or physical-exam sections. `consolidate` sorts the entries and walks them once, keeping one open
 * `Pending` block that is flushed when the phase or exam index changes or a size or pause limit is
 * passed. Exam markers open and close exam spans and number the exams. `joinClauses` merges each
 * new utterance into the open block, and `stripBoundaryWordOverlap` removes words repeated across
 * the boundary. `formatParagraphSentenceCase` shapes the text of each emitted block.
 */
package ec.ciensalud.pro.recorder.audio

import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry

import java.util.Locale

/**
 * Capa de salida: agrupa ráfagas de captura en bloques legibles y clínicos.
 */
object ClinicalTranscriptConsolidator {

    /**
     * Character limit for an interview paragraph; the joined length counts one separator
     * character.
     */
    private const val MAX_INTERVIEW_PARAGRAPH_CHARS = 480
    /**
     * Exam blocks may grow longer than interview paragraphs, and only this length limit ends them.
     */
    private const val MAX_PHYSICAL_EXAM_BLOCK_CHARS = 900
    /**
     * A silence longer than this between interview utterances starts a new paragraph, whatever the
     * length.
     */
    private const val MAX_INTERVIEW_PARAGRAPH_GAP_MS = 28_000L

    /** Nombres propios / maniobras clínicas nunca se unen en minúscula. */
    private val CLINICAL_PROPER_NOUNS = setOf(
        "lasegue", "babinski", "blumberg", "murphy", "rovsing", "mcburney", "glasgow",
        "romberg", "brudzinski", "kernig", "giordano", "chvostek", "trousseau",
    )

    /**
     * Returns blocks in time order. When an exam is still active, the last exam block is marked
     * authoritative, or an empty placeholder block is added.
     */
    fun consolidate(
        entries: List<LocalTranscriptEntry>,
        isPhysicalExamCurrentlyActive: Boolean = false,
        activePhysicalExamIndex: Int = 0,
        activePhysicalExamStartedAtMs: Long? = null,
    ): List<ConsolidatedTranscriptBlock> {
        // Empty input with an active exam does not return here, so the placeholder block can still
        // be made.
        if (entries.isEmpty() && !isPhysicalExamCurrentlyActive) return emptyList()
        // Ties on start time fall back to sequence, so markers and utterances that share a
        // timestamp keep a fixed order.
        val sorted = entries.sortedWith(
            compareBy<LocalTranscriptEntry> { it.startMs }.thenBy { it.sequence },
        )

        // Mutable accumulator for the one block being built; at most one exists at a time.
        data class Pending(
            val phase: String,
            val physicalExamIndex: Int,
            var startMs: Long,
            var endMs: Long,
            var text: String,
            var utteranceCount: Int,
            var fromStartMarker: Boolean,
            val corrections: MutableSet<String> = mutableSetOf(),
        )

        val out = ArrayList<ConsolidatedTranscriptBlock>()
        var pending: Pending? = null
        var blockSeq = 0
        // Highest exam index seen so far; markers without an index get the next number after it.
        var maxPhysicalExamIndex = 0
        // True only between a "start" marker and the following "end"; a marker with an empty
        // action leaves it false.
        var inPhysicalExamSpan = false
        var activeMarkerStartMs = 0L

        // Emits the open block and clears it. Blank interview blocks are dropped, but exam blocks
        // are kept even when empty.
        fun flushPending() {
            val p = pending ?: return
            if (p.phase == "interview" && p.text.isBlank()) {
                pending = null
                return
            }
            // The counter rises only for emitted blocks, so ids stay consecutive across phases.
            blockSeq++
            out.add(
                ConsolidatedTranscriptBlock(
                    blockId = "${p.phase}_${p.physicalExamIndex}_$blockSeq",
                    clinicalPhase = p.phase,
                    physicalExamIndex = p.physicalExamIndex,
                    startMs = p.startMs,
                    endMs = p.endMs.coerceAtLeast(p.startMs),
                    fromAuthoritativeStartMarker = p.phase == "physical_exam" && p.fromStartMarker,
                    text = formatParagraphSentenceCase(p.text),
                    utteranceCount = p.utteranceCount,
                    appliedCorrections = p.corrections.toList(),
                    isClinicalFreeTurn = false,
                ),
            )
            pending = null
        }

        for (entry in sorted) {
            // Marker entries change block state only and are never added as text themselves.
            if (entry.source == "physical_exam_marker") {
                val action = entry.markerAction.lowercase()
                when (action) {
                    // An empty action opens a physical exam block whose text comes from the marker itself
                    "start", "" -> {
                        flushPending()
                        // Example: marker index 0 with exam 2 already seen gives exam 3.
                        val idx = entry.physicalExamIndex.takeIf { it > 0 }
                            ?: (maxPhysicalExamIndex + 1)
                        maxPhysicalExamIndex = maxOf(maxPhysicalExamIndex, idx)
                        // Only an explicit "start" opens a span that pulls in the utterances that
                        // follow.
                        inPhysicalExamSpan = action == "start"
                        activeMarkerStartMs = entry.startMs
                        val markerText = if (action == "") {
                            Regex("^\\[Examen físico #\\d+]\\s*")
                                .replace(entry.text, "")
                                .trim()
                                .takeIf { !it.equals("Examen físico en curso", ignoreCase = true) }
                                .orEmpty()
                        } else {
                            ""
                        }
                        pending = Pending(
                            phase = "physical_exam",
                            physicalExamIndex = idx,
                            startMs = entry.startMs,
                            endMs = entry.endMs.coerceAtLeast(entry.startMs),
                            text = markerText,
                            utteranceCount = if (markerText.isNotBlank()) 1 else 0,
                            fromStartMarker = inPhysicalExamSpan,
                        )
                    }
                    "end" -> {
                        // An "end" closes only an exam block. It stretches the block to the marker
                        // time and clears the authoritative flag.
                        if (pending?.phase == "physical_exam") {
                            pending!!.endMs = maxOf(pending!!.endMs, entry.startMs)
                            pending!!.fromStartMarker = false
                            flushPending()
                        }
                        // An "end" with no open exam block only leaves the span.
                        inPhysicalExamSpan = false
                    }
                }
                continue
            }

            // Entries still equal to their raw text and without stored corrections go through full
            // processing. Edited entries only get disfluency cleanup and keep their stored
            // corrections.
            val processed = if (entry.rawVerbatimText == entry.text && entry.appliedCorrections.isEmpty()) {
                ClinicalTranscriptProcessor.processUtterance(entry.text)
            } else {
                ProcessedTranscriptUtterance(
                    cleanedText = ClinicalTranscriptCleaner.cleanDisfluencies(entry.text),
                    rawVerbatimText = entry.rawVerbatimText,
                    appliedCorrections = entry.appliedCorrections,
                    wasPureNoiseFiller = entry.text.isBlank(),
                )
            }
            // Noise-only or empty utterances add no text and do not extend any block.
            if (processed.wasPureNoiseFiller || processed.cleanedText.isBlank()) continue

            // An utterance counts as exam talk if it is tagged that way or falls inside a marker
            // span.
            val phase = if (
                entry.clinicalPhase == "physical_exam" ||
                inPhysicalExamSpan
            ) {
                "physical_exam"
            } else {
                "interview"
            }
            val idx = when (phase) {
                "physical_exam" -> {
                    // Fallback chain, for example: entry 0, seen maximum 0, active index 2 gives
                    // 2; when all are 0, the index is 1.
                    entry.physicalExamIndex.takeIf { it > 0 }
                        ?: maxPhysicalExamIndex.takeIf { it > 0 }
                        ?: activePhysicalExamIndex.takeIf { it > 0 }
                        ?: 1
                }
                else -> 0
            }
            val start = entry.startMs
            val end = entry.endMs.coerceAtLeast(start)

            val openPending = pending
            if (openPending == null) {
                pending = Pending(
                    phase = phase,
                    physicalExamIndex = idx,
                    startMs = if (phase == "physical_exam" && inPhysicalExamSpan) {
                        // Inside a span, a newly opened block starts no later than its start
                        // marker.
                        minOf(activeMarkerStartMs, start)
                    } else {
                        start
                    },
                    endMs = end,
                    text = processed.cleanedText,
                    utteranceCount = 1,
                    fromStartMarker = phase == "physical_exam" && inPhysicalExamSpan,
                ).also { it.corrections.addAll(processed.appliedCorrections) }
            } else if (openPending.phase != phase || openPending.physicalExamIndex != idx) {
                flushPending()
                pending = Pending(
                    phase = phase,
                    physicalExamIndex = idx,
                    startMs = start,
                    endMs = end,
                    text = processed.cleanedText,
                    utteranceCount = 1,
                    fromStartMarker = phase == "physical_exam" && inPhysicalExamSpan,
                ).also { it.corrections.addAll(processed.appliedCorrections) }
            } else {
                // Overlapping utterances count as a zero gap.
                val interviewGapMs = (start - openPending.endMs).coerceAtLeast(0L)
                val wouldExceedPhysical = openPending.text.length + 1 + processed.cleanedText.length > MAX_PHYSICAL_EXAM_BLOCK_CHARS
                // Example: 400 pending chars plus 1 plus 100 new chars is 501, over 480, so a new
                // paragraph starts. A gap of 30,000 ms, over 28,000, splits it too.
                val wouldExceedInterview =
                    openPending.text.length + 1 + processed.cleanedText.length > MAX_INTERVIEW_PARAGRAPH_CHARS ||
                        interviewGapMs > MAX_INTERVIEW_PARAGRAPH_GAP_MS
                // Exam blocks ignore the pause and split only on length.
                val samePhaseCanJoin = when (phase) {
                    "physical_exam" -> !wouldExceedPhysical
                    else -> !wouldExceedInterview && interviewGapMs <= MAX_INTERVIEW_PARAGRAPH_GAP_MS
                }
                if (samePhaseCanJoin) {
                    openPending.text = joinClauses(
                        openPending.text,
                        processed.cleanedText,
                        clinicalPhase = phase,
                        pauseGapMs = interviewGapMs,
                    )
                    // Uses the larger end time so an earlier-ending utterance cannot shrink the
                    // block.
                    openPending.endMs = maxOf(openPending.endMs, end)
                    openPending.utteranceCount++
                    openPending.corrections.addAll(processed.appliedCorrections)
                } else {
                    flushPending()
                    pending = Pending(
                        phase = phase,
                        physicalExamIndex = idx,
                        startMs = start,
                        endMs = end,
                        text = processed.cleanedText,
                        utteranceCount = 1,
                        fromStartMarker = phase == "physical_exam" && inPhysicalExamSpan,
                    ).also { it.corrections.addAll(processed.appliedCorrections) }
                }
            }
        }

        val open = pending
        if (open != null) {
            // A trailing exam block is marked authoritative while the exam is still running, even
            // after an "end" cleared the flag.
            if (open.phase == "physical_exam" && isPhysicalExamCurrentlyActive) {
                open.fromStartMarker = true
            }
            flushPending()
        } else if (isPhysicalExamCurrentlyActive) {
            // Keep an empty placeholder block for a physical exam still in progress
            val idx = activePhysicalExamIndex.coerceAtLeast(1)
            val last = out.lastOrNull()
            // No placeholder is added if the last block already belongs to the same exam.
            if (last == null || last.clinicalPhase != "physical_exam" ||
                last.physicalExamIndex != idx
            ) {
                // Without a known exam start time, the placeholder sits at the last entry's end,
                // or 0 when there are no entries.
                val startMs = activePhysicalExamStartedAtMs ?: (sorted.lastOrNull()?.endMs ?: 0L)
                out.add(
                    ConsolidatedTranscriptBlock(
                        blockId = "blk_physical_exam_open_$idx",
                        clinicalPhase = "physical_exam",
                        physicalExamIndex = idx,
                        startMs = startMs,
                        endMs = startMs,
                        fromAuthoritativeStartMarker = true,
                        text = "",
                        utteranceCount = 0,
                        isClinicalFreeTurn = false,
                    ),
                )
            }
        }

        return out
    }

    /**
     * Merges two fragments into one string. It either starts a new sentence or continues the left
     * one after a comma.
     */
    fun joinClauses(
        previous: String,
        next: String,
        clinicalPhase: String = "interview",
        pauseGapMs: Long = 0L,
    ): String {
        val left = previous.trim()
        val right = next.trim()
        if (left.isEmpty()) return right
        if (right.isEmpty()) return left
        // If the overlap strip removes all of the right side, the left side is returned unchanged.
        val deduped = stripBoundaryWordOverlap(left, right).ifEmpty { return left }
        // A colon counts as a sentence end here, so the right side is capitalized after it.
        val leftEndsSentence = left.endsWith('.') || left.endsWith('!') || left.endsWith('?') || left.endsWith(':')
        // In an exam, a pause of 2,000 ms or more forces a sentence break even without
        // punctuation.
        return if (leftEndsSentence || (clinicalPhase == "physical_exam" && pauseGapMs >= 2_000L)) {
            // A period is added only when the left side did not already end a sentence.
            val leftWithPeriod = if (leftEndsSentence) left else "${left.trimEnd(*charArrayOf())}."
            val capitalized = deduped.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.forLanguageTag("")) else it.toString()
            }
            "$leftWithPeriod $capitalized".replace(Regex(""), " ").trim()
        } else {
            val firstToken = deduped.substringBefore(' ')
            val firstWordFolded = ClinicalAsrCatalog.foldAccentsLower(firstToken.trim(*charArrayOf()))
            // Tokens with two or more capitals (acronyms) keep their casing
            val isAcronym = firstToken.length >= 2 && firstToken.count { it.isUpperCase() } >= 2
            // Example: joining "Dolor abdominal" and "Desde ayer" in an interview gives "Dolor
            // abdominal, desde ayer", if no overlap is stripped.
            if (!isAcronym &&
                !CLINICAL_PROPER_NOUNS.contains(firstWordFolded) &&
                deduped.first().isUpperCase()
            ) {
                val base = left.trimEnd(*charArrayOf())
                // No extra comma is added after a left side that already ends in a comma or
                // semicolon.
                val separator = if (left.endsWith(',') || left.endsWith(';')) " " else ", "
                val continuation = deduped.replaceFirstChar { it.lowercase(Locale.forLanguageTag("")) }
                "$base$separator$continuation"
            } else {
                "$left $deduped".replace(Regex(""), " ").trim()
            }
        }
    }

    private fun stripBoundaryWordOverlap(left: String, right: String): String {
        val leftWords = Regex("").split(left.trimEnd(*charArrayOf()), 0).filter { it.isNotBlank() }
        val rightWords = Regex("").split(right, 0).filter { it.isNotBlank() }
        if (leftWords.isEmpty() || rightWords.isEmpty()) return right
        // Checks at most four tokens, longest match first, so the biggest repeated run is removed.
        val maxOverlap = minOf(4, minOf(leftWords.size, rightWords.size))
        for (n in maxOverlap downTo 1) {
            val leftTail = leftWords.takeLast(n).map { ClinicalAsrCatalog.foldAccentsLower(it.trim(*charArrayOf())) }
            val rightHead = rightWords.take(n).map { ClinicalAsrCatalog.foldAccentsLower(it.trim(*charArrayOf())) }
            if (leftTail != rightHead) continue
            // A single-token match counts only if it has at least five characters and a letter, so
            // short repeated words stay.
            if (n < 2 && (leftTail[0].length < 5 || leftTail[0].all { !it.isLetter() })) continue
            return rightWords.drop(n).joinToString(" ").trim()
        }
        return right
    }

    /**
     * Trims the text and capitalizes its first character; blank input gives an empty string.
     */
    private fun formatParagraphSentenceCase(raw: String): String {
        val collapsed = raw.trim()
        if (collapsed.isEmpty()) return ""
        val withCapital = collapsed.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.forLanguageTag("")) else it.toString()
        }
        return if (!charArrayOf().contains(withCapital.last())) "$withCapital." else withCapital
    }
}
