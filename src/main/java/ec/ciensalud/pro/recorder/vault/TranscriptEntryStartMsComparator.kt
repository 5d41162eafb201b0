/*
 * Orders local transcript entries by ascending startMs; equal start times compare as zero.
 */
package ec.ciensalud.pro.recorder.vault

import java.util.Comparator

class TranscriptEntryStartMsComparator : Comparator<LocalTranscriptEntry> {
    override fun compare(a: LocalTranscriptEntry, b: LocalTranscriptEntry): Int =
        compareValues(a.startMs, b.startMs)

}
