/*
 * The text of one transcript segment, with an optional capture ID and sequence.
 */
package ec.ciensalud.pro.recorder.network

data class ServerTranscriptItem(
    val segmentId: String,
    val captureId: String?,
    val sequence: Int?,
    val text: String
)
