/*
 * Feeds PocketAcousticPipeline at 16 kHz with a synthetic sine "voice" and zero silence in 40 ms
 * buffers, collecting the cleaned PCM into master and the VAD slices it emits. The fed counter
 * carries the sine phase across calls. The cases cover a pause cut followed by a tail flush, a
 * forced cut at the length limit, and high-pass offset removal with mic-health detection on a
 * stuck input.
 */
package ec.ciensalud.pro.recorder.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.sin

class PocketAcousticPipelineTest {
    private val pipeline = PocketAcousticPipeline.createRealtimeStreamingPipeline(16_000)
    private val slices = mutableListOf<VadSpeechSlice>()
    private val master = mutableListOf<Short>()
    /**
     * Counts samples fed so far; it continues the sine phase, so consecutive voice() calls join
     * without a jump.
     */
    private var fed = 0L

    /**
     * Amplitude 8000 around the given offset, with the phase taken from the running sample count.
     */
    private fun voice(seconds: Double, offset: Int = 0) = ShortArray((seconds * 16_000).toInt()) {
        (offset + 8000 * sin((fed + it) * 0.1178)).toInt().toShort()
    }

    /** Feeds 40 ms buffers, as the capture thread does. */
    private fun feed(pcm: ShortArray) {
        // 640 samples are 40 ms at 16 kHz; the last chunk of an input may be shorter.
        pcm.toList().chunked(640).forEach { chunk ->
            pipeline.processRawBuffer(chunk.toShortArray(), chunk.size, { clean, n -> master.addAll(clean.take(n)) },
                { slices.add(it) }, null)
        }
        fed += pcm.size
    }

    @Test
    fun cutsSpeechAtTheClinicalPauseAndFlushesTheTail() {
        feed(voice(11.0))
        // 24 000 zero samples are 1.5 s of silence, long enough to close the slice on a pause.
        feed(ShortArray(24_000))
        assertEquals(1, slices.size)
        val first = slices[0]
        assertEquals(0, first.sequence)
        assertEquals(0L, first.startMs)
        assertTrue(first.endedOnPause)
        // 11 s of speech plus the 1.1 s pause that closed it.
        assertTrue("duration ${first.durationMs}", first.durationMs in 12_100L..12_300L)
        // At 16 kHz each millisecond holds 16 samples, so a slice's PCM length matches its
        // duration exactly.
        assertEquals(first.durationMs * 16, first.pcmSamples.size.toLong())

        feed(voice(3.0))
        pipeline.flushFinalSlice(false) { slices.add(it) }
        val tail = slices[1]
        assertEquals(1, tail.sequence)
        // The tail starts where the first slice ended.
        assertEquals(first.durationMs, tail.startMs)
        assertTrue("tail ${tail.durationMs}", tail.durationMs in 3_300L..3_500L)
        // Every fed sample reaches master exactly once, slices or not.
        assertEquals(fed.toInt(), master.size)
    }

    @Test
    fun forcesACutAtTheHardMaximumWithoutAPause() {
        // 25 s of unbroken voice forces a cut somewhere between 23 and 24 s.
        feed(voice(25.0))
        val forced = slices.single()
        assertFalse(forced.endedOnPause)
        assertTrue("duration ${forced.durationMs}", forced.durationMs in 23_000L..24_000L)
        // Nothing voiced is pending after a flush that only takes voice.
        pipeline.flushFinalSlice(true) { slices.add(it) }
        assertEquals(2, slices.size)
        pipeline.flushFinalSlice(true) { slices.add(it) }
        assertEquals(2, slices.size)
    }

    @Test
    fun highPassRemovesTheOffsetAndAStuckInputMarksTheMicUnhealthy() {
        feed(voice(1.0, offset = 5000))
        // The last 8000 samples are half a second; after the high-pass filter their mean sits near
        // zero despite the 5000 offset.
        val lastSecond = master.takeLast(8000)
        assertTrue("mean ${lastSecond.average()}", abs(lastSecond.average()) < 50)
        assertTrue(pipeline.latestVoiceFrame.isVoiceSpeaking)
        assertTrue(pipeline.isMicHealthy)

        // 34 000 identical samples (about 2.1 s) mark the mic unhealthy, and the level reads -90
        // dBFS.
        feed(ShortArray(34_000) { 4000 })
        assertFalse(pipeline.isMicHealthy)
        assertFalse(pipeline.latestVoiceFrame.isVoiceSpeaking)
        assertEquals(-90.0, pipeline.latestRmsDbfs, 0.0)

        // 0.2 s of voice (3200 samples) restores health.
        feed(voice(0.2))
        assertTrue(pipeline.isMicHealthy)
        pipeline.reset()
        assertEquals(VoiceVisualFrame.SILENT, pipeline.latestVoiceFrame)
    }
}
