/*
 * Captures mono 16-bit microphone audio on a dedicated thread, feeds every buffer through a
 * realtime pipeline, and keeps the input device in line with a selection key. Callers read
 * listInputCandidates to build a picker, pass the chosen key to selectPreferredInput, then call
 * startCapture and later stopAndFlush. applyBestInputDevice is the single place that turns the key
 * and the currently attached devices into activeMicSource, the display label and the recorder's
 * preferred device. It runs at construction, on every device plug or unplug, on each selection
 * change and twice during startCapture. When a Bluetooth input wins while capture is active, the
 * manager switches AudioManager into communication mode and records with a voice-communication
 * source, and it undoes that routing when capture stops or the choice moves away.
 */
package ec.ciensalud.pro.recorder.audio

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.core.content.ContextCompat
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity
import kotlin.math.max

/**
 * Captura nativa Android con selector de micrófono (auto / USB / cable / Bluetooth / pocket).
 * Cuando el micrófono Bluetooth está disponible, reutiliza el canal de comunicación de mandil.
 */
class AndroidPocketAudioCaptureManager(
    private val context: Context,
    private val sampleRateHz: Int = 16000,
    private val onAudioRouteChanged: (() -> Unit)? = null,
) {

    /**
     * Nullable because the cast is safe; every routing method returns early when it is null,
     * leaving activeMicSource at its default.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Single pipeline reused across capture sessions; startCapture resets it before each new
     * recorder starts, and the latest* getters read its state.
     */
    private val pipeline = PocketAcousticPipeline.createRealtimeStreamingPipeline(sampleRateHz)
    /**
     * Non-null only between a successful startRecording and stopAndFlush or a start failure; the
     * device callback passes it so a live recorder gets its preferred device updated.
     */
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null

    /**
     * Written on the caller's thread and polled by the capture thread's loop, so clearing it is
     * what ends the loop.
     */
    @Volatile
    private var running = false

    /**
     * Set only by applyBestInputDevice; startCapture reads it to decide whether the recorder
     * should use the voice-communication source.
     */
    @Volatile
    var activeMicSource: PocketMicSource = PocketMicSource.BUILTIN_POCKET_DSP
        private set

    /**
     * Cleaned label of the chosen device, or empty when the built-in microphone is forced.
     */
    @Volatile
    var activeInputDeviceProductName: String = ""
        private set

    /**
     * One of "auto", "builtin", "audio_dev:<device id>" or "bt_name:<lowercased label>"; these
     * match the keys produced by listInputCandidates.
     */
    @Volatile
    var preferredSelectionKey: String = "auto"
        private set

    /**
     * True while this manager holds the communication route; it decides whether a later choice
     * must release it.
     */
    @Volatile
    private var btCommRouteEngaged = false

    /**
     * Kept only so flushInFlightSlice can reach the slice consumer of the running session; cleared
     * first in stopAndFlush.
     */
    @Volatile
    private var activeSliceCallback: ((VadSpeechSlice) -> Unit)? = null

    /**
     * Delivered on the main looper; passing running as activate means routing changes are applied
     * only during capture, while idle it just refreshes the reported source and label.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            applyBestInputDevice(audioRecord, running)
            onAudioRouteChanged?.invoke()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            applyBestInputDevice(audioRecord, running)
            onAudioRouteChanged?.invoke()
        }
    }

    init {
        // Computes the initial source and label without a recorder and without engaging Bluetooth,
        // so the UI has a value before any capture.
        applyBestInputDevice(null, activate = false)
        audioManager?.let { am ->
            runCatching {
                // Registration failure is swallowed, in which case routes are refreshed only
                // through selectPreferredInput and refreshPreferredInputDevice.
                am.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
            }
        }
    }

    /**
     * Live meter values forwarded from the pipeline; they keep their last values after capture
     * stops.
     */
    val latestRmsDbfs: Double get() = pipeline.latestRmsDbfs
    val latestVoiceFrame: VoiceVisualFrame get() = pipeline.latestVoiceFrame
    val isMicHealthy: Boolean get() = pipeline.isMicHealthy

    fun selectPreferredInput(selectionKey: String) {
        // A blank or whitespace key falls back to "auto", so "  " never becomes a key that matches
        // nothing.
        preferredSelectionKey = selectionKey.trim().ifBlank { "auto" }
        applyBestInputDevice(audioRecord, running)
        onAudioRouteChanged?.invoke()
    }

    /**
     * Re-runs device selection without notifying onAudioRouteChanged, unlike selectPreferredInput.
     */
    fun refreshPreferredInputDevice() {
        applyBestInputDevice(audioRecord, running)
    }

    /**
     * Builds the list in a fixed order: auto first, then attached inputs, then Android 12+
     * communication devices not yet listed, then paired but disconnected Bluetooth devices, and
     * the phone microphone last.
     */
    fun listInputCandidates(): List<AudioInputCandidate> {
        val am = audioManager
        val prefKey = preferredSelectionKey
        val out = mutableListOf<AudioInputCandidate>()
        // The auto entry reports whatever source applyBestInputDevice last settled on, so its icon
        // follows the live route.
        out.add(
            AudioInputCandidate(
                selectionKey = "auto",
                displayName = "Automático (Recomendado)",
                sourceKind = activeMicSource,
                isConnectedAudioRoute = true,
                isSelected = prefKey == "auto",
                subtitle = "Prioriza micrófono Bluetooth o solapa y pasa al teléfono sin cortes si se apaga",
            ),
        )
        // Lowercased Bluetooth labels already listed; the later communication and paired-device
        // passes consult it so one headset appears once.
        val seenBtKeys = mutableSetOf<String>()
        // Devices that classifyInputSource maps to null, including the built-in microphone, are
        // skipped; the phone microphone is added as its own fixed entry at the end.
        am?.getDevices(AudioManager.GET_DEVICES_INPUTS)?.forEach { d ->
            val source = classifyInputSource(d.type) ?: return@forEach
            val rawProduct = d.productName?.toString().orEmpty()
            val label = cleanAudioProductName(rawProduct, source)
            val selKey = when (source) {
                // Bluetooth keys use the name rather than the device id, so a headset exposed as
                // both SCO and LE input, or reconnected with a new id, keeps one key.
                PocketMicSource.BLE_HEADSET -> "bt_name:" + label.lowercase()
                else -> "audio_dev:" + d.id
            }
            // Example: SCO and LE inputs both labelled "Buds" give "bt_name:buds"; the second is
            // dropped here.
            if (out.any { it.selectionKey == selKey }) return@forEach
            if (source == PocketMicSource.BLE_HEADSET) {
                seenBtKeys.add(label.lowercase())
            }
            val detail = when (source) {
                PocketMicSource.BLE_HEADSET -> "Micrófono Bluetooth conectado · listo para captar voz"
                PocketMicSource.USB_LAVALIER -> "Receptor / micrófono USB-C conectado"
                PocketMicSource.WIRED_HEADSET -> "Micrófono cableado conectado"
                PocketMicSource.BUILTIN_POCKET_DSP -> "Micrófono interno"
            }
            out.add(
                AudioInputCandidate(
                    selectionKey = selKey,
                    displayName = label,
                    sourceKind = source,
                    isConnectedAudioRoute = true,
                    isSelected = prefKey == selKey,
                    subtitle = detail,
                ),
            )
        }
        // Communication devices are queried only on Android 12+ and any exception from the query
        // is swallowed, leaving the earlier entries intact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                am?.availableCommunicationDevices?.forEach { d ->
                    if (d.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO &&
                        d.type != AudioDeviceInfo.TYPE_BLE_HEADSET
                    ) {
                        return@forEach
                    }
                    val raw = d.productName?.toString().orEmpty()
                    val label = cleanAudioProductName(raw, PocketMicSource.BLE_HEADSET)
                    val nameKey = label.lowercase()
                    // add returns false when the name was already listed, which both dedups and
                    // records the name in one step.
                    if (!seenBtKeys.add(nameKey)) return@forEach
                    val selKey = "bt_name:" + nameKey
                    out.add(
                        AudioInputCandidate(
                            selectionKey = selKey,
                            displayName = label,
                            sourceKind = PocketMicSource.BLE_HEADSET,
                            isConnectedAudioRoute = true,
                            isSelected = prefKey == selKey,
                            subtitle = "Micrófono Bluetooth activo · listo en Mandil APP",
                        ),
                    )
                }
            }
        }
        // Before Android 12 no runtime permission is checked here; on 12+ paired devices are
        // listed only if BLUETOOTH_CONNECT has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            runCatching {
                @Suppress("DEPRECATION")
                val btAdapter =
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                        ?.adapter
                btAdapter?.takeIf { it.isEnabled }?.bondedDevices?.forEach { dev ->
                    val major = dev.bluetoothClass?.majorDeviceClass
                    // Only audio/video, wearable and uncategorized major classes pass, which drops
                    // paired phones, computers and the like from the microphone list.
                    val isAudioDevice = major == android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO ||
                        major == android.bluetooth.BluetoothClass.Device.Major.WEARABLE ||
                        major == android.bluetooth.BluetoothClass.Device.Major.UNCATEGORIZED
                    if (!isAudioDevice) return@forEach
                    val name = dev.name?.trim().orEmpty()
                    if (name.isBlank()) return@forEach
                    val nameKey = name.lowercase()
                    // Paired devices already listed as connected are skipped, so this pass adds
                    // only disconnected ones, marked isConnected = false.
                    if (!seenBtKeys.add(nameKey)) return@forEach
                    val selKey = "bt_name:" + nameKey
                    out.add(
                        AudioInputCandidate(
                            selectionKey = selKey,
                            displayName = name,
                            sourceKind = PocketMicSource.BLE_HEADSET,
                            isConnectedAudioRoute = false,
                            isSelected = prefKey == selKey,
                            subtitle = "Emparejado en el teléfono · enciéndelo para usar su micrófono",
                        ),
                    )
                }
            }
        }
        // Appended last so it is always present even when no other input exists.
        out.add(
            AudioInputCandidate(
                selectionKey = "builtin",
                displayName = "Micrófono del teléfono (Modo Bolsillo)",
                sourceKind = PocketMicSource.BUILTIN_POCKET_DSP,
                isConnectedAudioRoute = true,
                isSelected = prefKey == "builtin",
                subtitle = "Usa solo el micrófono del teléfono con filtro vocal de 85 Hz",
            ),
        )
        return out
    }

    /**
     * Returns true when capture is running, including when it already was; on false, onError has
     * received one of the reason codes below and no recorder or Bluetooth route is left held.
     */
    fun startCapture(
        onMasterPcmProcessed: (ShortArray, Int) -> Unit,
        onUploadSliceReady: (VadSpeechSlice) -> Unit,
        onVoiceVisualFrame: ((VoiceVisualFrame) -> Unit)? = null,
        onLiveAsrPcm16Le: ((ByteArray) -> Unit)? = null,
        onError: (String) -> Unit,
    ): Boolean {
        // A second call while running keeps the first session's callbacks; the new ones are
        // ignored. A session whose capture thread has died is stopped, so a new one starts.
        if (running && captureThread?.isAlive == true) return true
        stopAndFlush()
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRateHz,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize reports an unsupported configuration with a non-positive value.
        if (minBuffer <= 0) {
            onError("microphone_buffer_unavailable")
            return false
        }
        // Sized in bytes: at 16000 Hz, sampleRateHz * 2 is 32000 bytes, one second of mono 16-bit
        // audio; with a minimum of 1280, 4 × 1280 = 5120, so 32000 wins.
        val bufferSize = max(minBuffer * 4, sampleRateHz * 2)
        // Runs before the recorder exists so a Bluetooth choice engages the communication route
        // first and activeMicSource is settled for the source choice below.
        applyBestInputDevice(null, activate = true)
        // Bluetooth microphones get the voice-communication source first, which pairs with the
        // communication mode engaged just above.
        val recorder = createBestAudioRecord(
            bufferSize,
            useVoiceCommSource = activeMicSource == PocketMicSource.BLE_HEADSET,
        )
        if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder?.release()
            releaseBluetoothMicChannel()
            onError("microphone_init_failed")
            return false
        }
        // Cleared before the recorder starts so meter values and slices from a previous session
        // don't carry into this one.
        pipeline.reset()
        audioRecord = recorder
        // Second pass now that a recorder exists, so its preferredDevice is pinned to the chosen
        // input.
        applyBestInputDevice(recorder, activate = true)
        try {
            recorder.startRecording()
        } catch (_: Throwable) {
            recorder.release()
            audioRecord = null
            releaseBluetoothMicChannel()
            onError("microphone_start_denied")
            return false
        }
        // Set before the thread starts; otherwise the while loop would exit on its first check.
        running = true
        activeSliceCallback = onUploadSliceReady
        // 40 ms of samples per read: 16000 * 40 / 1000 = 640 shorts.
        val readBuffer = ShortArray(sampleRateHz * 40 / 1000)
        captureThread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            try {
                // Each read blocks until data arrives; stopping the recorder from stopAndFlush is
                // what unblocks it.
                while (running) {
                    val read = recorder.read(readBuffer, 0, readBuffer.size)
                    if (read > 0) {
                        pipeline.processRawBuffer(
                            rawPcm = readBuffer,
                            rawCount = read,
                            onMasterPcmProcessed = { cleanPcm, cleanCount ->
                                onMasterPcmProcessed(cleanPcm, cleanCount)
                                onLiveAsrPcm16Le?.invoke(
                                    WavAndImaAdpcmCodec.shortsToLittleEndianBytes(cleanPcm, cleanCount),
                                )
                            },
                            onUploadSliceReady = onUploadSliceReady,
                            onVoiceVisualFrame = onVoiceVisualFrame,
                        )
                    } else if (read < 0) {
                        // A negative result is an error code; the short sleep keeps the loop from
                        // spinning while running stays true, and a zero-length read just loops
                        // again.
                        Thread.sleep(15)
                    }
                }
            } catch (_: Throwable) {
                // After stopAndFlush has cleared running, exceptions from the stopped recorder are
                // expected and stay silent.
                if (running) onError("microphone_stream_interrupted")
            } finally {
                // Runs on every exit path and hands any partial slice, voiced or not, to the
                // session's own slice callback, so the tail of a recording is not lost on stop.
                runCatching { pipeline.flushFinalSlice(false, onUploadSliceReady) }
            }
        }, "Examplecorp-Mandil-AudioDSP").apply {
            // Non-daemon, so a capture in progress keeps the process alive until the loop ends.
            isDaemon = false
            start()
        }
        return true
    }

    /**
     * No-op when idle; otherwise forces the pipeline to emit its pending slice now, by default
     * only if it holds voice.
     */
    fun flushInFlightSlice(onlyIfVoiced: Boolean = true) {
        if (!running) return
        val cb = activeSliceCallback ?: return
        runCatching { pipeline.flushFinalSlice(onlyIfVoiced, cb) }
    }

    /**
     * The final slice reaches onUploadSliceReady from the capture thread's finally block during
     * the join below, not from this method.
     */
    fun stopAndFlush() {
        if (!running) return
        // Cleared before stopping the recorder so the loop exits and any read exception is treated
        // as expected.
        running = false
        activeSliceCallback = null
        // Stopping unblocks the pending read so the thread can leave its loop.
        runCatching { audioRecord?.stop() }
        // Waits at most 1.5 s for the thread to exit and run its final flush; the recorder is
        // released afterwards either way.
        runCatching { captureThread?.join(1500) }
        captureThread = null
        runCatching { audioRecord?.release() }
        audioRecord = null
        releaseBluetoothMicChannel()
    }

    /**
     * Returns the first recorder that reaches STATE_INITIALIZED, or null when every source fails.
     */
    private fun createBestAudioRecord(bufferSize: Int, useVoiceCommSource: Boolean): AudioRecord? {
        val sources = if (useVoiceCommSource) {
            intArrayOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
            )
        } else {
            intArrayOf(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
            )
        }
        // A constructor that throws or a recorder left uninitialized moves on to the next source;
        // failed ones are released so the microphone is not held.
        sources.forEach { source ->
            val recorder = runCatching {
                AudioRecord(
                    source,
                    sampleRateHz,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
            }.getOrNull() ?: return@forEach
            if (recorder.state == AudioRecord.STATE_INITIALIZED) return recorder
            runCatching { recorder.release() }
        }
        return null
    }

    /**
     * Only external microphones classify; any other type, the built-in microphone included, yields
     * null and is ignored by callers.
     */
    private fun classifyInputSource(type: Int): PocketMicSource? = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> PocketMicSource.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> PocketMicSource.BLE_HEADSET
        AudioDeviceInfo.TYPE_BLE_HEADSET -> PocketMicSource.BLE_HEADSET
        AudioDeviceInfo.TYPE_USB_HEADSET -> PocketMicSource.USB_LAVALIER
        AudioDeviceInfo.TYPE_USB_DEVICE -> PocketMicSource.USB_LAVALIER
        else -> null
    }

    /**
     * Blank names and names the companion identity check flags are replaced by a generic label for
     * the kind; this same cleaned text forms bt_name keys, so matching depends on it.
     */
    private fun cleanAudioProductName(rawProduct: String, kind: PocketMicSource): String {
        val trimmed = rawProduct.trim()
        if (trimmed.isBlank() || CompanionDeviceIdentity.looksLikeCrypticSkuModel(trimmed)) {
            return when (kind) {
                PocketMicSource.BLE_HEADSET -> "Micrófono Bluetooth"
                PocketMicSource.USB_LAVALIER -> "Micrófono USB-C"
                PocketMicSource.WIRED_HEADSET -> "Micrófono de solapa"
                PocketMicSource.BUILTIN_POCKET_DSP -> "Micrófono del teléfono"
            }
        }
        return trimmed
    }

    /**
     * Resolves preferredSelectionKey against current devices into activeMicSource and the label;
     * with activate it also engages or releases Bluetooth routing, and with a recorder it sets the
     * preferred device.
     */
    private fun applyBestInputDevice(recorder: AudioRecord?, activate: Boolean) {
        val am = audioManager ?: return
        val prefKey = preferredSelectionKey
        // The builtin choice releases a held Bluetooth route even when activate is false.
        if (prefKey == "builtin") {
            if (btCommRouteEngaged) releaseBluetoothMicChannel()
            activeMicSource = PocketMicSource.BUILTIN_POCKET_DSP
            activeInputDeviceProductName = ""
            if (recorder != null) {
                val builtInMic = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                // If no built-in microphone is listed this sets null, which leaves device choice
                // to the system.
                runCatching { recorder.preferredDevice = builtInMic }
            }
            return
        }

        // A specific key whose device is gone leaves chosen null and the source at built-in, so
        // control falls through to the automatic search below.
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        var source = PocketMicSource.BUILTIN_POCKET_DSP
        var chosen: AudioDeviceInfo? = null
        var chosenLabel = ""

        when {
            // An id that fails to parse or matches no classifiable device falls through to the
            // automatic search.
            prefKey.startsWith("audio_dev:") -> {
                val id = prefKey.removePrefix("audio_dev:").toIntOrNull()
                val device = inputs.firstOrNull { it.id == id }
                val kind = device?.let { classifyInputSource(it.type) }
                if (device != null && kind != null) {
                    chosen = device
                    source = kind
                    chosenLabel = cleanAudioProductName(device.productName?.toString().orEmpty(), kind)
                }
            }
            // The wanted name is matched against the cleaned, lowercased label, the same form
            // listInputCandidates used to build the key.
            prefKey.startsWith("bt_name:") -> {
                val wantName = prefKey.removePrefix("bt_name:")
                // When no input matches the name, the first Bluetooth input of any name is taken
                // instead.
                chosen = inputs.firstOrNull { d ->
                    (d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET) &&
                        cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                            .lowercase() == wantName.trim().lowercase()
                } ?: inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                if (chosen != null) {
                    source = PocketMicSource.BLE_HEADSET
                    chosenLabel = cleanAudioProductName(
                        chosen.productName?.toString().orEmpty(),
                        PocketMicSource.BLE_HEADSET,
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12+ a headset may be offered only as a communication device; it
                    // then sets the source and label, but chosen stays null, so only
                    // setCommunicationDevice routes it.
                    val commBt = runCatching {
                        am.availableCommunicationDevices.firstOrNull { d ->
                            (d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET) &&
                                cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                                    .lowercase() == wantName.trim().lowercase()
                        } ?: am.availableCommunicationDevices.firstOrNull { d ->
                            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        }
                    }.getOrNull()
                    // If nothing Bluetooth is found at all, the source stays built-in and the
                    // automatic search below runs.
                    if (commBt != null) {
                        source = PocketMicSource.BLE_HEADSET
                        chosenLabel = cleanAudioProductName(
                            commBt.productName?.toString().orEmpty(),
                            PocketMicSource.BLE_HEADSET,
                        )
                    }
                }
            }
        }

        // Example with inputs [SCO, USB]: SCO is taken, then USB replaces it and stops the loop;
        // [wired, LE] ends on LE; [LE, wired] keeps LE.
        if (chosen == null && source == PocketMicSource.BUILTIN_POCKET_DSP) {
            // El primer USB gana y corta la búsqueda; un BLE reemplaza lo elegido antes;
            // cable o SCO solo se toman si aún no hay nada.
            for (d in inputs) {
                when (d.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> if (chosen == null) {
                        source = PocketMicSource.WIRED_HEADSET
                        chosenLabel = cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.WIRED_HEADSET)
                        chosen = d
                    }
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> if (chosen == null) {
                        source = PocketMicSource.BLE_HEADSET
                        chosenLabel = cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                        chosen = d
                    }
                    AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> {
                        source = PocketMicSource.USB_LAVALIER
                        chosenLabel = cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.USB_LAVALIER)
                        chosen = d
                        break
                    }
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> {
                        source = PocketMicSource.BLE_HEADSET
                        chosenLabel = cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                        chosen = d
                    }
                }
            }
            // Android 12+ fallback when no input device qualifies but a Bluetooth communication
            // device exists; the preferred device stays null.
            if (chosen == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val commBt = runCatching {
                    am.availableCommunicationDevices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    }
                }.getOrNull()
                if (commBt != null) {
                    source = PocketMicSource.BLE_HEADSET
                    chosenLabel = cleanAudioProductName(commBt.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                }
            }
        }
        // Published even when activate is false, so the idle UI shows what a capture would use.
        activeMicSource = source
        activeInputDeviceProductName = chosenLabel
        // An engage call happens whenever Bluetooth wins during activation, even when the route is
        // already held, so a reconnected headset is picked up again.
        if (activate && source == PocketMicSource.BLE_HEADSET) {
            engageBluetoothMicChannel(chosenLabel)
        } else if (activate && btCommRouteEngaged) {
            releaseBluetoothMicChannel()
        }
        if (recorder != null) {
            // Null clears any previous preference and lets the system pick the input.
            runCatching { recorder.preferredDevice = chosen }
        }
    }

    /**
     * Switches the audio mode so Bluetooth microphones deliver audio, then routes communication to
     * the headset that best matches the given label.
     */
    private fun engageBluetoothMicChannel(preferredBtName: String) {
        val am = audioManager ?: return
        runCatching {
            // Set before the device is chosen; if anything below throws, runCatching swallows it
            // and the flag is left unchanged.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A blank name accepts any Bluetooth device; otherwise the cleaned label must
                // match ignoring case, and failing that the first Bluetooth device is used.
                val btDevice = am.availableCommunicationDevices.firstOrNull { d ->
                    (d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET) &&
                        (preferredBtName.isBlank() ||
                            cleanAudioProductName(d.productName?.toString().orEmpty(), PocketMicSource.BLE_HEADSET)
                                .equals(preferredBtName, ignoreCase = true))
                } ?: am.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                }
                if (btDevice != null) {
                    // The flag follows setCommunicationDevice's result, so a refused route leaves
                    // it false and later choices skip releasing it.
                    btCommRouteEngaged = am.setCommunicationDevice(btDevice)
                }
            } else {
                // Before Android 12 the legacy SCO calls are used and the flag is set without
                // confirming that the link came up.
                @Suppress("DEPRECATION")
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
                btCommRouteEngaged = true
            }
        }
    }

    /**
     * Undoes engageBluetoothMicChannel: clears the communication device or SCO link and returns to
     * normal mode.
     */
    private fun releaseBluetoothMicChannel() {
        val am = audioManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isBluetoothScoOn = false
                @Suppress("DEPRECATION")
                am.stopBluetoothSco()
            }
            // Normal mode is restored on every version once the route is cleared.
            am.mode = AudioManager.MODE_NORMAL
        }
        // Cleared outside runCatching, so the flag drops even if the release calls threw.
        btCommRouteEngaged = false
    }
}
