/*
 * Posts a server signal marking the end of a physical-exam phase when a consultation pauses.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.apiClient
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.credStore
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

internal fun sendPauseRecordingSignal(manifest: VaultEncounterManifest, examIdxBeforePause: Int) {
    // Without stored credentials, nothing is sent.
    val cc = credStore.load() ?: return
    // The exam index is floored at 1, so an index of 0 is labelled #1.
    apiClient.postSignal(
        cc,
        manifest.serverEncounterId ?: return,
        "mark_physical_exam_phase",
        "Fin examen físico #${examIdxBeforePause.coerceAtLeast(1)}",
        "Pausa de consulta",
    )
}
