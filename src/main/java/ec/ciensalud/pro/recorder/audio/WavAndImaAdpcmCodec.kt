/*
 * Byte formats for the vault and the uploads: 16-bit little-endian PCM without header, headerless
 * IMA ADPCM blocks (Microsoft/DVI layout, mono, 256-byte blocks of 505 samples each) and WAV files
 * of either. Every output depends only on its input, because the vault stores the SHA-256 of the
 * WAV bytes and checks it again after decryption.
 */
package ec.ciensalud.pro.recorder.audio

import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import java.io.ByteArrayOutputStream

object WavAndImaAdpcmCodec {
    /**
     * A block is a 4-byte header (int16 first sample, uint8 step index, uint8 0) and 252 bytes of
     * 4-bit codes, low nibble first: 1 + 504 = 505 samples in 256 bytes. Two seconds at 16 kHz
     * take 64 blocks, about 8 192 bytes per second.
     */
    private const val ADPCM_BLOCK_ALIGN = 256
    private const val ADPCM_SAMPLES_PER_BLOCK = 505
    private const val WAVE_FORMAT_PCM = 1
    private const val WAVE_FORMAT_IMA_ADPCM = 0x0011

    private val STEP_TABLE = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
        1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
        24623, 27086, 29794, 32767,
    )
    private val INDEX_TABLE = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    fun shortsToLittleEndianBytes(samples: ShortArray, count: Int = samples.size): ByteArray {
        val out = ByteArray(count * 2)
        for (i in 0 until count) {
            val v = samples[i].toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    /** A trailing odd byte is ignored. */
    fun littleEndianBytesToShorts(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size / 2)
        for (i in out.indices) {
            out[i] = ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
        }
        return out
    }

    /**
     * Encodes the whole array as ADPCM blocks; the last block is padded with zero samples, so the
     * reader needs the true sample count to trim it.
     */
    fun encodeRawImaAdpcmBlocks(pcm: ShortArray): ByteArray {
        val blocks = (pcm.size + ADPCM_SAMPLES_PER_BLOCK - 1) / ADPCM_SAMPLES_PER_BLOCK
        val out = ByteArray(blocks * ADPCM_BLOCK_ALIGN)
        var index = 0
        for (b in 0 until blocks) {
            val first = b * ADPCM_SAMPLES_PER_BLOCK
            fun sampleAt(i: Int): Int = if (first + i < pcm.size) pcm[first + i].toInt() else 0
            var predictor = sampleAt(0)
            val base = b * ADPCM_BLOCK_ALIGN
            out[base] = predictor.toByte()
            out[base + 1] = (predictor shr 8).toByte()
            out[base + 2] = index.toByte()
            out[base + 3] = 0
            for (n in 1 until ADPCM_SAMPLES_PER_BLOCK) {
                val step = STEP_TABLE[index]
                var diff = sampleAt(n) - predictor
                var code = 0
                if (diff < 0) {
                    code = 8
                    diff = -diff
                }
                if (diff >= step) { code = code or 4; diff -= step }
                if (diff >= step shr 1) { code = code or 2; diff -= step shr 1 }
                if (diff >= step shr 2) code = code or 1
                // The encoder follows the decoder's reconstruction, so both stay in step.
                predictor = nextPredictor(predictor, step, code)
                index = (index + INDEX_TABLE[code and 7]).coerceIn(0, 88)
                val pos = base + 4 + (n - 1) / 2
                out[pos] = if ((n - 1) % 2 == 0) {
                    code.toByte()
                } else {
                    (out[pos].toInt() or (code shl 4)).toByte()
                }
            }
        }
        return out
    }

    /** Each block starts from its own header, so frames and blocks decode independently. */
    fun decodeRawImaAdpcmBlocks(adpcm: ByteArray, samplesCnt: Int): ShortArray {
        val out = ShortArray(samplesCnt.coerceAtLeast(0))
        var written = 0
        var base = 0
        while (base + 4 <= adpcm.size && written < out.size) {
            var predictor = ((adpcm[base].toInt() and 0xFF) or (adpcm[base + 1].toInt() shl 8)).toShort().toInt()
            var index = (adpcm[base + 2].toInt() and 0xFF).coerceIn(0, 88)
            out[written++] = predictor.toShort()
            val end = minOf(base + ADPCM_BLOCK_ALIGN, adpcm.size)
            var pos = base + 4
            while (pos < end && written < out.size) {
                val byte = adpcm[pos].toInt() and 0xFF
                for (code in intArrayOf(byte and 0x0F, byte shr 4)) {
                    if (written >= out.size) break
                    predictor = nextPredictor(predictor, STEP_TABLE[index], code)
                    index = (index + INDEX_TABLE[code and 7]).coerceIn(0, 88)
                    out[written++] = predictor.toShort()
                }
                pos++
            }
            base += ADPCM_BLOCK_ALIGN
        }
        return out
    }

    private fun nextPredictor(predictor: Int, step: Int, code: Int): Int {
        var delta = step shr 3
        if (code and 4 != 0) delta += step
        if (code and 2 != 0) delta += step shr 1
        if (code and 1 != 0) delta += step shr 2
        val next = if (code and 8 != 0) predictor - delta else predictor + delta
        return next.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    /** The upload and hash payload: plain PCM WAV, or IMA ADPCM WAV with its fact chunk. */
    fun encodeWav(pcm: ShortArray, sampleRateHz: Int, codecMode: CaptureCodecMode): ByteArray =
        when (codecMode) {
            CaptureCodecMode.PCM_WAV_16K -> encodePcm16Wav(pcm, sampleRateHz)
            CaptureCodecMode.ADPCM_IMA_16K -> {
                val data = encodeRawImaAdpcmBlocks(pcm)
                ByteArrayOutputStream(60 + data.size).apply {
                    ascii("RIFF"); le32(52 + data.size); ascii("WAVE")
                    ascii("fmt "); le32(20)
                    le16(WAVE_FORMAT_IMA_ADPCM); le16(1); le32(sampleRateHz)
                    le32(sampleRateHz * ADPCM_BLOCK_ALIGN / ADPCM_SAMPLES_PER_BLOCK)
                    le16(ADPCM_BLOCK_ALIGN); le16(4); le16(2); le16(ADPCM_SAMPLES_PER_BLOCK)
                    ascii("fact"); le32(4); le32(pcm.size)
                    ascii("data"); le32(data.size); write(data)
                }.toByteArray()
            }
        }

    /** Canonical 44-byte header, mono, 16 bits. */
    fun encodePcm16Wav(pcm: ShortArray, sampleRateHz: Int): ByteArray {
        val data = shortsToLittleEndianBytes(pcm)
        return ByteArrayOutputStream(44 + data.size).apply {
            ascii("RIFF"); le32(36 + data.size); ascii("WAVE")
            ascii("fmt "); le32(16)
            le16(WAVE_FORMAT_PCM); le16(1); le32(sampleRateHz); le32(sampleRateHz * 2); le16(2); le16(16)
            ascii("data"); le32(data.size); write(data)
        }.toByteArray()
    }

    private fun ByteArrayOutputStream.ascii(tag: String) = write(tag.toByteArray(Charsets.US_ASCII))

    private fun ByteArrayOutputStream.le16(v: Int) {
        write(v and 0xFF)
        write((v shr 8) and 0xFF)
    }

    private fun ByteArrayOutputStream.le32(v: Int) {
        le16(v and 0xFFFF)
        le16((v ushr 16) and 0xFFFF)
    }
}
