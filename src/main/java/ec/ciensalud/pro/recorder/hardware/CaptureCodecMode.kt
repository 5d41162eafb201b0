/*
 * Capture codecs, each with a wire identifier, a Spanish label and a fixed byte rate; both produce
 * WAV files.
 */
package ec.ciensalud.pro.recorder.hardware

enum class CaptureCodecMode(
    val wireId: String,
    val labelEs: String,
    val bytesPerSecond: Long,
    val mimeType: String,
    val fileExtension: String,
) {
    /**
     * 32,000 bytes per second at 16 kHz is 2 bytes per sample.
     */
    PCM_WAV_16K(
        wireId = "pcm_wav_16k",
        labelEs = "PCM Clínico 16 kHz",
        bytesPerSecond = 32_000L,
        mimeType = "audio/wav",
        fileExtension = "wav",
    ),

    ADPCM_IMA_16K(
        wireId = "adpcm_ima_16k",
        labelEs = "ADPCM 4:1 Alta Densidad",
        bytesPerSecond = 8_200L,
        mimeType = "audio/wav",
        fileExtension = "wav",
    ),
}
