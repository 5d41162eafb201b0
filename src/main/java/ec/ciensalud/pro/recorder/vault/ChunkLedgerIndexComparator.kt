/*
 * Orders stored vault chunks by ascending envelope chunkIndex; equal indices compare as zero.
 */
package ec.ciensalud.pro.recorder.vault

import java.util.Comparator

class ChunkLedgerIndexComparator : Comparator<StoredVaultChunk> {
    override fun compare(a: StoredVaultChunk, b: StoredVaultChunk): Int =
        compareValues(a.envelope.chunkIndex, b.envelope.chunkIndex)
}
