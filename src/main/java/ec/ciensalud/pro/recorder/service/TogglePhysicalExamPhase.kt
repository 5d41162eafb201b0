/*
 * Posts a physical-exam phase signal for an encounter, labelled as start or end by nowActive and
 * numbered by markerIdx.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

internal suspend fun MandilRuntimeCoordinator.togglePhysicalExamPhase(
    updated: VaultEncounterManifest,
    nowActive: Boolean,
    markerIdx: Int,
) {
    // Returns silently when no credentials are stored or the encounter has no server id yet.
    val creds = credStore.load() ?: return
    val serverEncounterId = updated.serverEncounterId ?: return
    // For example, nowActive true with markerIdx 2 gives "Inicio examen físico #2", and false
    // gives "Fin examen físico #2".
    val signalLabel =
        if (nowActive) {
            "Inicio examen físico #$markerIdx"
        } else {
            "Fin examen físico #$markerIdx"
        }
    val phaseNote =
        if (nowActive) {
            "Exploración física en curso"
        } else {
            "Retorno a entrevista clínica"
        }
    apiClient.postSignal(
        creds = creds,
        encounterId = serverEncounterId,
        signalType = "mark_physical_exam_phase",
        phaseLabel = signalLabel,
        note = phaseNote,
    )
}
