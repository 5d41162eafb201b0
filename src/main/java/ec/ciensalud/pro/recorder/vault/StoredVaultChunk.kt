/*
 * Pairs a chunk envelope with its encrypted file path and upload state.
 */
package ec.ciensalud.pro.recorder.vault

data class StoredVaultChunk(
    val envelope: AudioChunkEnvelope,
    val encryptedFilePath: String,
    val synced: Boolean,
    val attemptCount: Int,
    val serverReceiptId: String?,
)
