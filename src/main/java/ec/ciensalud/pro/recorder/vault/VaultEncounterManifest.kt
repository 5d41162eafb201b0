package ec.ciensalud.pro.recorder.vault

/**
 * Manifiesto de un encuentro guardado en el Vault local.
 */
data class VaultEncounterManifest(
    val localEncounterKey: String,
    val serverEncounterId: String?,
    val serverSessionId: String?,
    val professionalId: String,
    val captureId: String,
    val patientBadge: String,
    val isOfflineAutonomous: Boolean,
    val offlineMode: String = "with_patient",
    val offlinePatientIdentifier: String = "",
    val offlinePatientNameHint: String = "",
    val status: String,
    val activeCodecWireId: String,
    
    // Telemetría estructural de contadores y punteros
    val masterEncryptedBytes: Long,
    val masterFramesCommitted: Int,
    val totalDurationMs: Long,
    val totalChunksSealed: Int,
    val syncedChunksCount: Int,
    val pendingChunksCount: Int,
    val lastChainHashHex: String,
    val physicalExamMarkers: Int,
    val isPhysicalExamActive: Boolean = false,
    val activePhysicalExamStartedAtMs: Long? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
) {
    // Sincronizado: hay chunks sellados, ninguno pendiente y el servidor asignó un id de encuentro
    val isFullySynced: Boolean
        get() = totalChunksSealed > 0 && pendingChunksCount == 0 && !serverEncounterId.isNullOrBlank()
}
