/*
 * Wraps another comparator and uses ascending sequence to break its ties.
 */
package ec.ciensalud.pro.recorder.vault

import java.util.Comparator

class TranscriptEntrySequenceThenComparator(
    private val primary: Comparator<LocalTranscriptEntry>
) : Comparator<LocalTranscriptEntry> {
    override fun compare(a: LocalTranscriptEntry, b: LocalTranscriptEntry): Int {
        val c = primary.compare(a, b)
        // Only a zero from primary reaches here: startMs 500 twice with sequence 2 and 7 gives
        // negative.
        if (c != 0) return c
        return compareValues(a.sequence, b.sequence)
    }
}
