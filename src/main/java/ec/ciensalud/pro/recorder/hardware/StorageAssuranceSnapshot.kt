/*
 * Holds one reading of free storage, the capture codec recommended from it, and guaranteed
 * recording minutes for each codec.
 */
package ec.ciensalud.pro.recorder.hardware

data class StorageAssuranceSnapshot(
    val freeBytes: Long,
    val usableVaultBytes: Long,
    val recommendedCodec: CaptureCodecMode,
    val guaranteedMinutesAtRecommendedCodec: Int,
    val guaranteedMinutesAtPcm: Int,
    val guaranteedMinutesAtCompressed: Int,
    val level: StorageAssuranceLevel,
    val summaryEs: String,
) {
    /**
     * Whole mebibytes, rounded down; for example, 5,242,880 bytes gives 5, and negative byte
     * counts give 0.
     */
    val freeDiskMb: Int get() = (freeBytes / (1024L * 1024L)).toInt().coerceAtLeast(0)
}
