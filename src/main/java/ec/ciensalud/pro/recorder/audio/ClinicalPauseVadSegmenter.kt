/*
 * Splits a stream of 16-bit mono PCM into speech slices. It measures the RMS level of each 20 ms
 * frame and tracks buffered, voiced and trailing-silent sample counts. feedProcessedPcm appends
 * frames to a growable buffer and, after each frame, picks at most one cut: a natural pause once
 * the slice is long enough, a long pause for short slices, or a forced low-energy cut at the hard
 * maximum. emitSlice copies the slice prefix, moves any retained tail to the buffer start and
 * recomputes the counters and start time for the next slice. flushRemaining drains the buffer at
 * the end of a stream, and reset returns the counters to the start of a new one.
 */
package ec.ciensalud.pro.recorder.audio

import kotlin.math.sqrt

/**
 * Segmenta PCM de 16 bits mono en tramos de voz, cortando preferentemente en **pausas naturales**.
 *
 * - Corte principal: con al menos [minSliceMs] acumulados, voz suficiente y una pausa de [naturalPauseMs]
 * - Pausa prolongada ([longPauseFlushMs]): se emite el tramo aunque no alcance [minSliceMs]
 * - Al llegar a [hardMaxSliceMs] se fuerza el corte en el valle de menor energ\u00eda, con solapamiento de [forcedOverlapMs]
 */
internal class ClinicalPauseVadSegmenter(
    private val sampleRateHz: Int = 16_000,
    private val minSliceMs: Long = 10_000,
    private val hardMaxSliceMs: Long = 24_000,
    private val naturalPauseMs: Long = 1_100,
    private val forcedOverlapMs: Long = 320,
    private val silenceDbfsThreshold: Double = -41.0,
    /** M\u00ednimo de audio con voz en el tramo acumulado (evita emitir tramos de s\u00f3lo ruido). */
    private val minVoicedMs: Long = (minSliceMs / 2).coerceIn(400, 1_200),
    /** M\u00e1ximo de silencio que se conserva al inicio de un tramo. */
    private val maxLeadingSilenceMs: Long = 600,
    /**
     * Pausa prolongada tras la cual se emite el tramo aunque no alcance [minSliceMs].
     */
    private val longPauseFlushMs: Long = 4_500,
) {
    /**
     * Analysis frame of 20 ms, which is 320 samples at the default 16 kHz; the same frame is used
     * both for feeding and for energy scans.
     */
    private val frameSamples: Int = (sampleRateHz * 20) / 1000
    /**
     * Millisecond settings become sample counts through Long arithmetic. At 16 kHz the defaults
     * give 160000 (min slice), 384000 (hard max), 17600 (pause), 5120 (overlap), 9600 (leading
     * silence) and 72000 (long pause).
     */
    private val minSliceSamples = ((sampleRateHz * minSliceMs) / 1000L).toInt()
    private val hardMaxSamples = ((sampleRateHz * hardMaxSliceMs) / 1000L).toInt()
    private val requiredPauseSamples = ((sampleRateHz * naturalPauseMs) / 1000L).toInt()
    private val overlapSamples = ((sampleRateHz * forcedOverlapMs) / 1000L).toInt()
    /**
     * minVoicedMs defaults to half of minSliceMs clamped to 400–1200 ms, so 10000 ms gives 1200
     * ms, or 19200 samples.
     */
    private val minVoicedSamples = ((sampleRateHz * minVoicedMs) / 1000L).toInt()
    private val maxLeadingSilenceSamples = ((sampleRateHz * maxLeadingSilenceMs) / 1000L).toInt()
    private val longPauseFlushSamples = ((sampleRateHz * longPauseFlushMs) / 1000L).toInt()

    /**
     * Starts with 4 s of headroom beyond the hard maximum; ensureCapacity at least doubles the
     * array if more room is needed.
     */
    private var buffer: ShortArray = ShortArray(hardMaxSamples + sampleRateHz * 4)
    private var bufferedCount: Int = 0
    /**
     * Counts voiced samples in the current slice only; while it is zero, the buffer is treated as
     * leading silence.
     */
    private var voicedSamplesInSlice: Int = 0
    /**
     * Length of the silent run at the buffer end, reset to zero by any voiced frame.
     */
    private var trailingSilenceSamples: Int = 0
    private var nextSequence: Int = 0
    /**
     * Running position in the whole stream, used with bufferedCount to derive slice start times.
     */
    private var totalStreamSamplesAccepted: Long = 0L
    private var currentSliceStartMs: Long = 0L
    /**
     * Alimenta muestras **ya procesadas** y emite los tramos que queden listos.
     */
    fun feedProcessedPcm(
        samples: ShortArray,
        length: Int = samples.size,
        onSliceReady: (VadSpeechSlice) -> Unit,
    ) {
        // Input is consumed in 20 ms chunks; a final partial chunk is measured and classified on
        // its own.
        var offset = 0
        while (offset < length) {
            val chunk = minOf(frameSamples, length - offset)
            ensureCapacity(bufferedCount + chunk)
            System.arraycopy(samples, offset, buffer, bufferedCount, chunk)

            val chunkDbfs = computeDbfs(samples, offset, chunk)
            bufferedCount += chunk
            totalStreamSamplesAccepted += chunk

            // A frame is silent when its RMS is below the threshold; -41 dBFS is an RMS of about
            // 292 on the 16-bit scale.
            val isSilent = chunkDbfs < silenceDbfsThreshold
            if (isSilent) {
                trailingSilenceSamples += chunk
                // Before any voice, only the last maxLeadingSilenceSamples of silence are kept, so
                // by default a slice starts at most 600 ms before speech; the start time moves
                // forward to match the dropped samples.
                if (voicedSamplesInSlice == 0 && bufferedCount > maxLeadingSilenceSamples) {
                    val keepStart = bufferedCount - maxLeadingSilenceSamples
                    System.arraycopy(buffer, keepStart, buffer, 0, maxLeadingSilenceSamples)
                    bufferedCount = maxLeadingSilenceSamples
                    trailingSilenceSamples = minOf(trailingSilenceSamples, bufferedCount)
                    currentSliceStartMs = maxOf(
                        0L,
                        (totalStreamSamplesAccepted * 1_000L / sampleRateHz) -
                            (bufferedCount * 1_000L / sampleRateHz),
                    )
                }
            } else {
                trailingSilenceSamples = 0
                voicedSamplesInSlice += chunk
            }

            // Natural cut: at 16 kHz with defaults, at least 10 s buffered, 1.2 s voiced and 1.1 s
            // of trailing silence.
            val clinicalPauseCut = bufferedCount >= minSliceSamples &&
                voicedSamplesInSlice >= minVoicedSamples &&
                trailingSilenceSamples >= requiredPauseSamples
            // The natural cut is checked first and needs only 1.1 s of pause, so this branch fires
            // only for slices shorter than minSliceSamples that have reached 4.5 s of silence.
            val longPauseCut = voicedSamplesInSlice >= minVoicedSamples &&
                trailingSilenceSamples >= longPauseFlushSamples

            when {
                clinicalPauseCut -> emitSlice(
                    cutLength = bufferedCount,
                    discardUntil = bufferedCount,
                    cutOnPause = true,
                    onSliceReady = onSliceReady,
                )
                longPauseCut -> {
                    // Example with 72000 trailing silent samples: the cap is max(17600, 9600) =
                    // 17600, so the slice ends 54400 samples before the buffer end and keeps 1.1 s
                    // of pause. The discard point leaves the last 9600 samples (600 ms) of silence
                    // as the next slice's lead-in.
                    val emitSilenceCap = minOf(
                        trailingSilenceSamples,
                        maxOf(requiredPauseSamples, maxLeadingSilenceSamples),
                    )
                    val emitLength = (bufferedCount - (trailingSilenceSamples - emitSilenceCap))
                        .coerceIn(1, bufferedCount)
                    val discard = (bufferedCount - minOf(maxLeadingSilenceSamples, trailingSilenceSamples))
                        .coerceAtLeast(emitLength)
                    emitSlice(
                        cutLength = emitLength,
                        discardUntil = discard,
                        cutOnPause = true,
                        onSliceReady = onSliceReady,
                    )
                }
                bufferedCount >= hardMaxSamples -> {
                    if (voicedSamplesInSlice == 0) {
                        // Sin voz acumulada: descarta el buffer conservando s\u00f3lo el silencio final
                        // como inicio del siguiente tramo.
                        val bridge = minOf(maxLeadingSilenceSamples, bufferedCount)
                        val start = bufferedCount - bridge
                        if (bridge > 0 && start > 0) {
                            System.arraycopy(buffer, start, buffer, 0, bridge)
                        }
                        // The kept silence is counted as trailing silence, and the start time is
                        // set to its position in the stream.
                        bufferedCount = bridge
                        trailingSilenceSamples = bridge
                        currentSliceStartMs = maxOf(
                            0L,
                            (totalStreamSamplesAccepted * 1_000L / sampleRateHz) -
                                (bridge * 1_000L / sampleRateHz),
                        )
                    } else {
                        // Cuts at the quietest frame near the end. discardUntil steps back by
                        // overlapSamples (320 ms by default), so those samples also begin the next
                        // slice.
                        val forcedCut = findLowestEnergyValleyCut(bufferedCount)
                        emitSlice(
                            cutLength = forcedCut,
                            discardUntil = (forcedCut - minOf(overlapSamples, forcedCut)).coerceAtLeast(0),
                            cutOnPause = false,
                            onSliceReady = onSliceReady,
                        )
                    }
                }
            }

            offset += chunk
        }
    }

    /**
     * Al detener: entrega lo que queda en buffer como \u00faltimo tramo.
     *
     * @param onlyIfVoiced si es `true` y no hay voz acumulada, no se emite nada.
     */
    fun flushRemaining(
        onlyIfVoiced: Boolean = false,
        onSliceReady: (VadSpeechSlice) -> Unit,
    ) {
        if (bufferedCount <= 0) return
        if (onlyIfVoiced && voicedSamplesInSlice == 0) return
        // Trailing silence after earlier slices is dropped without a callback. If no slice has
        // been emitted yet and onlyIfVoiced is false, the silent buffer is still emitted as the
        // only slice.
        if (voicedSamplesInSlice == 0 && nextSequence > 0) {
            bufferedCount = 0
            trailingSilenceSamples = 0
            return
        }
        emitSlice(
            cutLength = bufferedCount,
            discardUntil = bufferedCount,
            cutOnPause = true,
            onSliceReady = onSliceReady,
        )
    }

    /**
     * Clears the counters and the stream position but keeps the buffer array and its grown size;
     * old samples are overwritten by later input.
     */
    fun reset() {
        bufferedCount = 0
        voicedSamplesInSlice = 0
        trailingSilenceSamples = 0
        nextSequence = 0
        totalStreamSamplesAccepted = 0L
        currentSliceStartMs = 0L
    }

    private fun emitSlice(
        cutLength: Int,
        discardUntil: Int,
        cutOnPause: Boolean,
        onSliceReady: (VadSpeechSlice) -> Unit,
    ) {
        // The slice owns a fresh copy of the prefix, so later buffer shifts do not alter it.
        val pcm = buffer.copyOfRange(0, cutLength)
        // Duration is truncated to whole milliseconds and reported as at least 1 ms.
        val durationMs = (cutLength * 1_000L) / sampleRateHz
        val dbfs = computeDbfs(pcm, 0, pcm.size)
        val slice = VadSpeechSlice(
            sequence = nextSequence++,
            startMs = currentSliceStartMs,
            durationMs = durationMs.coerceAtLeast(1L),
            pcmSamples = pcm,
            averageDbfs = dbfs,
            endedOnPause = cutOnPause,
        )

        // Samples from discardUntil to bufferedCount move to the front and start the next slice; a
        // discardUntil equal to bufferedCount empties the buffer.
        val start = discardUntil.coerceIn(0, bufferedCount)
        val remaining = bufferedCount - start
        if (remaining > 0) {
            System.arraycopy(buffer, start, buffer, 0, remaining)
        }
        bufferedCount = remaining.coerceAtLeast(0)
        // Voiced samples in the retained part are recounted on a 20 ms grid from the buffer start;
        // if none are voiced, the whole remainder counts as trailing silence.
        voicedSamplesInSlice = if (bufferedCount > 0) {
            countVoicedSamplesInRange(bufferedCount)
        } else {
            0
        }
        trailingSilenceSamples = if (voicedSamplesInSlice == 0) bufferedCount else 0
        // The start time is the stream position of the first retained sample: stream end minus
        // retained duration, floored at 0.
        currentSliceStartMs = maxOf(
            0L,
            (totalStreamSamplesAccepted * 1_000L / sampleRateHz) -
                (bufferedCount * 1_000L / sampleRateHz),
        )
        // The callback runs only after the counters are ready for the next slice.
        onSliceReady(slice)
    }

    /**
     * Sums the samples in frames at or above the silence threshold within the first count samples
     * of the buffer.
     */
    private fun countVoicedSamplesInRange(count: Int): Int {
        var voiced = 0
        var offset = 0
        while (offset < count) {
            val chunk = minOf(frameSamples, count - offset)
            if (computeDbfs(buffer, offset, chunk) >= silenceDbfsThreshold) {
                voiced += chunk
            }
            offset += chunk
        }
        return voiced
    }

    /**
     * Corte forzado en el centro del marco de menor energ\u00eda dentro de la ventana final del buffer
     * (como m\u00e1ximo un segundo o un tercio del buffer, sin bajar de [minSliceSamples]).
     */
    private fun findLowestEnergyValleyCut(limitSamples: Int): Int {
        // Searches at most the last second, or the last third of the buffer if that is smaller,
        // but never before minSliceSamples. With 384000 samples buffered at 16 kHz, that is 368000
        // to 384000, or 50 frames.
        val searchBand = minOf(sampleRateHz, limitSamples / 3)
        val minRegion = maxOf(minSliceSamples, limitSamples - searchBand)
        var bestCut = limitSamples
        var bestEnergy = Double.MAX_VALUE
        var window = minRegion
        while (window + frameSamples <= limitSamples) {
            var energy = 0.0
            // Energy is the sum of squared samples; the first frame with the lowest sum wins, and
            // the cut goes to its centre.
            for (i in window until window + frameSamples) {
                val sample = buffer[i].toDouble()
                energy += sample * sample
            }
            if (energy < bestEnergy) {
                bestEnergy = energy
                bestCut = window + frameSamples / 2
            }
            window += frameSamples
        }
        // If no full frame fits in the window, the cut stays at limitSamples.
        return bestCut.coerceIn(1, limitSamples)
    }

    private fun ensureCapacity(needed: Int) {
        if (needed <= buffer.size) return
        buffer = buffer.copyOf(maxOf(needed, buffer.size * 2))
    }

    companion object {
        /**
         * Returns the RMS level in dBFS with samples scaled by 32768, clamped to -90..0; empty
         * ranges and an RMS at or below 1e-6 give -90. A constant sample of 3277 gives an RMS of
         * about 0.1, or -20 dBFS.
         */
        fun computeDbfs(samples: ShortArray, offset: Int, length: Int): Double {
            if (length <= 0) return -90.0
            var sum = 0.0
            val end = offset + length
            var i = offset
            while (i < end) {
                val normalized = samples[i] / 32768.0
                sum += normalized * normalized
                i++
            }
            val rms = sqrt(sum / length)
            if (rms <= 1e-6) return -90.0
            return (20.0 * kotlin.math.log10(rms)).coerceIn(-90.0, 0.0)
        }
    }
}
