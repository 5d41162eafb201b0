/*
 * Sorts encounter manifests newest first by swapping arguments, so updatedAtEpochMs 2000 precedes
 * 1000.
 */
package ec.ciensalud.pro.recorder.vault

import java.util.Comparator

class EncounterManifestUpdatedDescComparator : Comparator<VaultEncounterManifest> {
    override fun compare(a: VaultEncounterManifest, b: VaultEncounterManifest): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
