/*
 * Live meter values produced by PocketAcousticPipeline for every processed buffer: the level in
 * dBFS, a short history of 0..1 levels drawn as bars, the current 0..1 level and whether the
 * buffer counts as speech.
 */
package ec.ciensalud.pro.recorder.audio

data class VoiceVisualFrame(
    val voiceDbfs: Double,
    val bars: List<Float>,
    val instantLevel: Float,
    val isVoiceSpeaking: Boolean,
) {
    companion object {
        const val BAR_COUNT = 12

        val SILENT = VoiceVisualFrame(
            voiceDbfs = -90.0,
            bars = List(BAR_COUNT) { 0f },
            instantLevel = 0f,
            isVoiceSpeaking = false,
        )
    }
}
