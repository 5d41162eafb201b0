/*
 * Live dictation during a recording on the phone's android.speech.SpeechRecognizer. The
 * microphone is already held by the capture manager, so the recogniser does not open it: the
 * clean 16 kHz PCM the manager hands to feedPcm16Le is written into a pipe passed as the
 * recogniser's audio source (Android 13+). Partial hypotheses go to onStreamPartial; final
 * results go through ClinicalTranscriptProcessor to onUtterance with offsets in the consultation
 * timeline (32 bytes of PCM per millisecond). The recogniser lives on the main looper; the audio
 * thread only queues bytes for a writer thread and never blocks. Without a recogniser (older
 * Android, no recognition service, unsupported language) the session sends one capability notice
 * and ignores the audio: the server transcript of the uploaded chunks stays authoritative.
 */
package ec.ciensalud.pro.recorder.audio

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class LiveSpeechTranscriber(context: Context) {

    private val appContext = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Orders pipe writes and closes off the audio thread. */
    private val pipeWriter: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LiveSpeechPipeWriter").apply { isDaemon = true }
    }

    /** Bytes queued for the pipe; a recogniser that stops reading must not make this grow forever. */
    private val queuedBytes = AtomicLong()

    /** True while a recogniser takes audio; feedPcm16Le drops everything otherwise. */
    @Volatile
    private var acceptingAudio = false

    /** PCM bytes fed in this session; divided by 32 it gives milliseconds. */
    @Volatile
    private var bytesFed = 0L

    // Main-looper state of the current session.
    private var sessionId = 0
    private var recognizer: SpeechRecognizer? = null
    private var pipeReadSide: ParcelFileDescriptor? = null
    @Volatile
    private var pipeOut: OutputStream? = null
    private var consultationStartedAtMs = 0L
    private var biasingStrings: List<String> = emptyList()
    private var medicationHints: Set<String> = emptySet()
    private var onStreamPartial: (String) -> Unit = {}
    private var onUtterance: (ProcessedTranscriptUtterance, Long, Long) -> Unit = { _, _, _ -> }
    private var onCapabilityNotice: (String) -> Unit = {}
    private var utteranceStartBytes = 0L
    private var pendingPartial = ""
    /** Text already emitted by flushPendingPartialNow, stripped from the next final result. */
    private var flushedPrefix = ""
    private var previousText = ""
    private var noticeSent = false

    fun startSession(
        consultationStartedAtMs: Long,
        biasingStrings: List<String>,
        medicationHints: Set<String>,
        onStreamPartial: (String) -> Unit,
        onUtterance: (segment: ProcessedTranscriptUtterance, startOffsetMs: Long, endOffsetMs: Long) -> Unit,
        onCapabilityNotice: (String) -> Unit,
    ) {
        onMain {
            closeRecognizer()
            sessionId++
            this.consultationStartedAtMs = consultationStartedAtMs
            this.biasingStrings = biasingStrings
            this.medicationHints = medicationHints
            this.onStreamPartial = onStreamPartial
            this.onUtterance = onUtterance
            this.onCapabilityNotice = onCapabilityNotice
            bytesFed = 0L
            utteranceStartBytes = 0L
            pendingPartial = ""
            flushedPrefix = ""
            previousText = ""
            noticeSent = false
            val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching {
                    when {
                        SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext) ->
                            SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
                        SpeechRecognizer.isRecognitionAvailable(appContext) ->
                            SpeechRecognizer.createSpeechRecognizer(appContext)
                        else -> null
                    }
                }.getOrNull()
            } else {
                null
            }
            if (created == null) {
                sendCapabilityNoticeOnce()
                return@onMain
            }
            recognizer = created
            created.setRecognitionListener(SessionListener(sessionId))
            startListening()
        }
    }

    /** Called on the capture thread for every buffer; never blocks. */
    fun feedPcm16Le(pcm: ByteArray) {
        if (!acceptingAudio || pcm.isEmpty()) return
        bytesFed += pcm.size
        val out = pipeOut ?: return
        // Beyond ten seconds of backlog the audio is dropped; the offsets still count it.
        if (queuedBytes.get() > MAX_QUEUED_BYTES) return
        queuedBytes.addAndGet(pcm.size.toLong())
        runCatching {
            pipeWriter.execute {
                // A recogniser that stopped reading closes its side; later writes just fail.
                runCatching { out.write(pcm) }
                queuedBytes.addAndGet(-pcm.size.toLong())
            }
        }
    }

    /** Emits the current partial hypothesis as a finished utterance, e.g. before a phase marker. */
    fun flushPendingPartialNow() {
        onMain { emitPendingPartial() }
    }

    /**
     * Ends the session; with emitFinalSegment the pending partial is emitted first, otherwise it
     * is dropped.
     */
    fun stopSession(emitFinalSegment: Boolean = true) {
        acceptingAudio = false
        onMain {
            if (emitFinalSegment) emitPendingPartial()
            pendingPartial = ""
            sessionId++
            closeRecognizer()
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun startListening() {
        val rec = recognizer ?: return
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull()
        if (pipe == null) {
            sendCapabilityNoticeOnce()
            closeRecognizer()
            return
        }
        closePipe()
        pipeReadSide = pipe[0]
        pipeOut = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        utteranceStartBytes = bytesFed
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE_TAG)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE_HZ)
            // The session lasts as long as the pipe stays open, with results in segments.
            putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
            if (biasingStrings.isNotEmpty()) {
                putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(biasingStrings))
            }
        }
        val started = runCatching { rec.startListening(intent) }.isSuccess
        acceptingAudio = started
        if (!started) {
            sendCapabilityNoticeOnce()
            closeRecognizer()
        }
    }

    private fun closePipe() {
        val out = pipeOut
        pipeOut = null
        if (out != null) runCatching { pipeWriter.execute { runCatching { out.close() } } }
        runCatching { pipeReadSide?.close() }
        pipeReadSide = null
    }

    private fun closeRecognizer() {
        acceptingAudio = false
        closePipe()
        recognizer?.let { rec ->
            runCatching { rec.cancel() }
            runCatching { rec.destroy() }
        }
        recognizer = null
    }

    private fun sendCapabilityNoticeOnce() {
        acceptingAudio = false
        if (noticeSent) return
        noticeSent = true
        onCapabilityNotice(CAPABILITY_NOTICE)
    }

    private fun emitPendingPartial() {
        val text = pendingPartial
        if (text.isBlank()) return
        emitFinal(text)
        flushedPrefix = text
    }

    private fun emitFinal(recognized: String) {
        var raw = recognized.trim()
        if (flushedPrefix.isNotEmpty()) {
            if (raw.startsWith(flushedPrefix)) raw = raw.removePrefix(flushedPrefix).trim()
            flushedPrefix = ""
        }
        pendingPartial = ""
        onStreamPartial("")
        val startMs = consultationStartedAtMs + utteranceStartBytes / BYTES_PER_MS
        val endMs = consultationStartedAtMs + bytesFed / BYTES_PER_MS
        utteranceStartBytes = bytesFed
        if (raw.isBlank()) return
        val processed = ClinicalTranscriptProcessor.processUtterance(raw, medicationHints, previousText)
        if (processed.wasPureNoiseFiller || processed.cleanedText.isBlank()) return
        previousText = processed.cleanedText
        onUtterance(processed, startMs, endMs)
    }

    private fun best(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    /** Ignores callbacks of a session that has since been stopped or replaced. */
    private inner class SessionListener(private val ownSession: Int) : RecognitionListener {
        private val current get() = ownSession == sessionId && recognizer != null

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {
            if (current && pendingPartial.isEmpty()) utteranceStartBytes = bytesFed
        }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            if (!current) return
            val text = best(partialResults)
            if (text.isBlank()) return
            pendingPartial = if (flushedPrefix.isNotEmpty() && text.startsWith(flushedPrefix)) {
                text.removePrefix(flushedPrefix).trim()
            } else {
                text
            }
            if (pendingPartial.isNotBlank()) onStreamPartial(pendingPartial)
        }

        override fun onSegmentResults(segmentResults: Bundle) {
            if (current) emitFinal(best(segmentResults))
        }

        override fun onResults(results: Bundle?) {
            if (!current) return
            emitFinal(best(results))
            // A recogniser without segmented sessions ends after one result: listen again.
            startListening()
        }

        override fun onEndOfSegmentedSession() {
            if (current) startListening()
        }

        override fun onError(error: Int) {
            if (!current) return
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                -> startListening()
                else -> {
                    emitPendingPartial()
                    sendCapabilityNoticeOnce()
                    closeRecognizer()
                }
            }
        }
    }

    private companion object {
        const val SAMPLE_RATE_HZ = 16_000
        const val BYTES_PER_MS = 32L
        const val MAX_QUEUED_BYTES = 10_000L * BYTES_PER_MS
        const val LANGUAGE_TAG = "es-EC"
        const val CAPABILITY_NOTICE =
            "Dictado en vivo no disponible en este teléfono; la transcripción llegará del servidor al sincronizar."
    }
}
