/*
 * Checks WavAndImaAdpcmCodec byte by byte: ADPCM block encoding and its decode error,
 * little-endian PCM packing, and the RIFF headers for PCM and IMA ADPCM WAV files. A fixed
 * 1234-sample signal of mixed sines plus a small alternating offset serves as input. Header fields
 * are read at fixed offsets with a little-endian ByteBuffer, and repeated encoding of a copy must
 * give identical bytes.
 */
package ec.ciensalud.pro.recorder.audio

import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.math.sqrt

class WavAndImaAdpcmCodecTest {
    private val speechLike = ShortArray(1234) { i ->
        (7000 * sin(i * 0.11) + 2500 * sin(i * 0.53) + (if (i % 7 == 0) -900 else 300)).toInt().toShort()
    }

    /**
     * Asserts that the ASCII chunk tag at the given offset equals this string.
     */
    private fun String.at(bytes: ByteArray, offset: Int) =
        assertEquals(this, String(bytes, offset, length, Charsets.US_ASCII))

    @Test
    fun adpcmRoundTripStaysWithinItsErrorBoundAndTrimsThePaddedBlock() {
        val blocks = WavAndImaAdpcmCodec.encodeRawImaAdpcmBlocks(speechLike)
        // 1234 samples need three 505-sample blocks of 256 bytes.
        assertEquals(3 * 256, blocks.size)
        // Decoding gives 3 × 505 = 1515 samples; the requested count trims it back to 1234.
        val decoded = WavAndImaAdpcmCodec.decodeRawImaAdpcmBlocks(blocks, speechLike.size)
        assertEquals(speechLike.size, decoded.size)
        // Each block header holds the exact first sample.
        listOf(0, 505, 1010).forEach { assertEquals(speechLike[it], decoded[it]) }
        val signal = sqrt(speechLike.sumOf { it.toDouble() * it } / speechLike.size)
        val noise = sqrt(speechLike.indices.sumOf { val d = (speechLike[it] - decoded[it]).toDouble(); d * d } / speechLike.size)
        // Noise RMS below a tenth of the signal RMS means an SNR above 20 dB.
        assertTrue("SNR too low: signal $signal noise $noise", noise < signal * 0.1)
    }

    @Test
    fun pcmBytesRoundTripLittleEndian() {
        // The count 3 converts only the first three values; -2 becomes FE FF and 0x1234 becomes 34
        // 12.
        val bytes = WavAndImaAdpcmCodec.shortsToLittleEndianBytes(shortArrayOf(1, -2, 0x1234, 99), 3)
        assertArrayEquals(byteArrayOf(1, 0, -2, -1, 0x34, 0x12), bytes)
        assertArrayEquals(shortArrayOf(1, -2, 0x1234), WavAndImaAdpcmCodec.littleEndianBytesToShorts(bytes))
    }

    @Test
    fun wavHeadersDescribeTheirPayloadAndAreDeterministic() {
        val pcmWav = WavAndImaAdpcmCodec.encodeWav(speechLike, 16000, CaptureCodecMode.PCM_WAV_16K)
        val p = ByteBuffer.wrap(pcmWav).order(ByteOrder.LITTLE_ENDIAN)
        "RIFF".at(pcmWav, 0); "WAVE".at(pcmWav, 8); "fmt ".at(pcmWav, 12); "data".at(pcmWav, 36)
        // 44 header bytes plus 1234 × 2 = 2468 data bytes.
        assertEquals(44 + 2468, pcmWav.size)
        // The RIFF size field excludes its own 8-byte tag and length.
        assertEquals(pcmWav.size - 8, p.getInt(4))
        // Fields in order: fmt size 16, format 1 (PCM), mono, 16000 Hz, 32000 bytes per second
        // (16000 × 2), block align 2, 16 bits, data size 2468.
        assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16, 2468),
            listOf(p.getInt(16), p.getShort(20).toInt(), p.getShort(22).toInt(), p.getInt(24), p.getInt(28),
                p.getShort(32).toInt(), p.getShort(34).toInt(), p.getInt(40)))
        // The PCM shortcut must give the same bytes as encodeWav in PCM mode.
        assertArrayEquals(pcmWav, WavAndImaAdpcmCodec.encodePcm16Wav(speechLike, 16000))

        val adpcmWav = WavAndImaAdpcmCodec.encodeWav(speechLike, 16000, CaptureCodecMode.ADPCM_IMA_16K)
        val a = ByteBuffer.wrap(adpcmWav).order(ByteOrder.LITTLE_ENDIAN)
        "fmt ".at(adpcmWav, 12); "fact".at(adpcmWav, 40); "data".at(adpcmWav, 52)
        // 60 header bytes: 12 for RIFF, 28 for the 20-byte fmt chunk, 12 for fact and 8 for the
        // data chunk head.
        assertEquals(60 + 768, adpcmWav.size)
        assertEquals(adpcmWav.size - 8, a.getInt(4))
        // Format 0x11 is IMA ADPCM. Its byte rate is 16000 × 256 / 505 = 8110.9, truncated to
        // 8110, then come block align 256, 4 bits, a 2-byte extension holding 505 samples per
        // block, the fact count of 1234 samples and 768 data bytes.
        assertEquals(listOf(20, 0x11, 1, 16000, 8110, 256, 4, 2, 505, 1234, 768),
            listOf(a.getInt(16), a.getShort(20).toInt(), a.getShort(22).toInt(), a.getInt(24), a.getInt(28),
                a.getShort(32).toInt(), a.getShort(34).toInt(), a.getShort(36).toInt(), a.getShort(38).toInt(),
                a.getInt(48), a.getInt(56)))
        // Encoding a copy must give identical bytes, so the output depends only on the sample
        // values.
        assertArrayEquals(adpcmWav, WavAndImaAdpcmCodec.encodeWav(speechLike.copyOf(), 16000, CaptureCodecMode.ADPCM_IMA_16K))
    }
}
