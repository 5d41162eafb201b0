/*
 * Holds one encounter's state as the server reports it: identifiers, status, revision number and
 * transcript items.
 */
package ec.ciensalud.pro.recorder.network

data class ServerEncounterSnapshot(
    val encounterId: String,
    val sessionId: String,
    val status: String,
    val revision: Int,
    val transcripts: List<ServerTranscriptItem>,
)
