/*
 * Describes the currently active encounter as parsed from server events; only patientId may be
 * absent.
 */
package ec.ciensalud.pro.recorder.network

data class ActiveEncounterPointer(
    val encounterId: String,
    val sessionId: String,
    val mode: String,
    val patientId: String? = null,
    val patientBadge: String,
    val revision: Int,
    val transcriptCount: Int,
    val careSetting: String,
)
