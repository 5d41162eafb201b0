/*
 * Immutable value describing one microphone input offered for selection, with its selection key,
 * labels, source kind, connection and selection flags.
 */
package ec.ciensalud.pro.recorder.audio

/**
 * Candidato de entrada de audio (micrófono) que se ofrece para selección.
 */
data class AudioInputCandidate(
    val selectionKey: String,
    val displayName: String,
    val sourceKind: PocketMicSource,
    val isConnectedAudioRoute: Boolean,
    val isSelected: Boolean,
    val subtitle: String,
) {
    companion object {
        const val KEY_AUTO = "auto"
        const val KEY_BUILTIN = "builtin"
    }
}
