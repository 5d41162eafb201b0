/*
 * Exercises LiveSpeechTranscriber under Robolectric through ShadowSpeechRecognizer, firing partial
 * and segment results by hand and recording every callback into lists. Utterance times come from
 * the amount of 16-bit PCM fed, counted from the consultation start passed to startSession. The
 * first case checks the recognizer language, clean-up of segment results, and emission of pending
 * partials on flush and on stop. The second checks that without on-device recognition only a
 * single notice is sent.
 */
package ec.ciensalud.pro.recorder.audio

import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class LiveSpeechTranscriberTest {
    private val partials = mutableListOf<String>()
    private val utterances = mutableListOf<Triple<String, Long, Long>>()
    private val notices = mutableListOf<String>()
    private val transcriber = LiveSpeechTranscriber(RuntimeEnvironment.getApplication())

    /**
     * The consultation starts at 60 000 ms, so the first utterance is timed from there. No
     * medication hints are given.
     */
    private fun start() = transcriber.startSession(
        consultationStartedAtMs = 60_000,
        biasingStrings = listOf("metformina"),
        medicationHints = emptySet(),
        onStreamPartial = { partials.add(it) },
        onUtterance = { segment, start, end -> utterances.add(Triple(segment.cleanedText, start, end)) },
        onCapabilityNotice = { notices.add(it) },
    )

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun feedsThePcmAndTurnsResultsIntoTimedClinicalUtterances() {
        start()
        // The recognizer created by startSession is the latest one, and its shadow exposes the
        // intent it was started with.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("es-EC", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // 32 000 bytes are 16 000 samples, 1000 ms at 16 kHz, so the first segment spans 60 000 to
        // 61 000.
        transcriber.feedPcm16Le(ByteArray(32_000))
        recognizer.triggerOnPartialResults(results("paciente con medformina"))
        recognizer.triggerOnSegmentResults(results("eh paciente con medformina"))
        assertEquals("paciente con medformina", partials.first())
        // The partial arrives as heard, while the segment is cleaned: the filler is dropped and
        // the drug is corrected.
        assertEquals(Triple("paciente con metformina", 60_000L, 61_000L), utterances.single())

        // A pending partial is emitted before a phase marker and when the session stops.
        transcriber.feedPcm16Le(ByteArray(16_000))
        recognizer.triggerOnPartialResults(results("abdomen blando"))
        transcriber.flushPendingPartialNow()
        recognizer.triggerOnPartialResults(results("abdomen blando depresible"))
        // Only the words after the already emitted prefix are sent, as "depresible", with a
        // zero-length span at 61 500. idleMainLooper runs the callbacks posted to the main thread.
        transcriber.stopSession(emitFinalSegment = true)
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf(Triple("abdomen blando", 61_000L, 61_500L), Triple("depresible", 61_500L, 61_500L)),
            utterances.drop(1),
        )
        assertTrue(notices.isEmpty())
    }

    @Test
    fun withoutARecognizerSendsOneNoticeAndIgnoresAudio() {
        // With on-device recognition unavailable, every later call on the transcriber must stay
        // silent apart from the single notice.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        start()
        transcriber.feedPcm16Le(ByteArray(3200))
        transcriber.flushPendingPartialNow()
        transcriber.stopSession()
        assertEquals(1, notices.size)
        assertTrue(partials.isEmpty() && utterances.isEmpty())
    }
}
