/*
 * Exercises BlackBoxEncounterVault in a temporary folder with the keystore replacement installed.
 * Opened encounters seal PCM slices as encrypted chunks listed in chunks_ledger.json, and a master
 * audio file collects frames alongside them. The tests read chunks back decrypted and alter ledger
 * and chunk files to see the changes caught. They also walk the manifest from recording through
 * exam, pause and sync to purge, and reopen after a torn master write. Several tests reach
 * straight into the layout under encounters/<key>/, so they depend on those file names and on the
 * transcripts' associated data.
 */
package ec.ciensalud.pro.recorder.vault

import ec.ciensalud.pro.recorder.audio.VadSpeechSlice
import ec.ciensalud.pro.recorder.audio.WavAndImaAdpcmCodec
import ec.ciensalud.pro.recorder.hardware.CaptureCodecMode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class BlackBoxEncounterVaultTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var root: File
    private lateinit var vault: BlackBoxEncounterVault

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        root = tmp.newFolder("vault")
        vault = BlackBoxEncounterVault(root)
    }

    /**
     * The tone is a sine advancing 0.07 rad per sample, with amplitude 6000 unless given.
     */
    private fun tone(n: Int, amp: Double = 6000.0) = ShortArray(n) { (amp * sin(it * 0.07)).toInt().toShort() }

    /**
     * The duration is counted at 16 samples per millisecond (16 kHz), e.g. 16,000 samples give
     * 1000 ms.
     */
    private fun slice(seq: Int, startMs: Long, pcm: ShortArray) =
        VadSpeechSlice(seq, startMs, pcm.size / 16L, pcm, -20.0, true)

    /**
     * Every test uses encounter key "enc-1" unless it passes another.
     */
    private fun open(key: String = "enc-1", codec: CaptureCodecMode = CaptureCodecMode.PCM_WAV_16K) =
        vault.openOrResumeEncounter(key, null, null, "prof-7", "PAC-1", initialCodec = codec)

    @Test
    fun sealsSlicesAndMasterAudioAndReadsThemBackDecrypted() {
        open()
        val master = tone(40_000)
        vault.appendMasterPcm("enc-1", master)
        val first = tone(16_000)
        val second = tone(8_000, 3000.0)
        vault.sealUploadSlice("enc-1", slice(0, 0, first), CaptureCodecMode.PCM_WAV_16K)
        // The second slice is sealed as ADPCM while the first is WAV, so the codec is chosen per
        // slice.
        vault.sealUploadSlice("enc-1", slice(1, 1000, second), CaptureCodecMode.ADPCM_IMA_16K)

        val (stored, wav) = vault.decryptChunkBytesForUpload("enc-1", 1)
        // The decrypted chunk equals a fresh encodeWav of the same PCM in ADPCM mode, so the
        // upload bytes are the encoded file, not raw samples.
        assertArrayEquals(WavAndImaAdpcmCodec.encodeWav(second, 16000, CaptureCodecMode.ADPCM_IMA_16K), wav)
        assertEquals("adpcm_ima_16k", stored.envelope.codecWireId)
        assertEquals(1000L, stored.envelope.startMs)
        // The chunk on disk is ciphertext, not the WAV.
        assertFalse(File(stored.encryptedFilePath).readBytes().contentEquals(wav))
        assertTrue(vault.verifyCryptographicIntegrity("enc-1"))
        assertArrayEquals(master, vault.reconstructMasterPcm("enc-1"))
        // Both chunks stay pending because none has been marked synced.
        assertEquals(listOf(0, 1), vault.listPendingChunks("enc-1").map { it.envelope.chunkIndex })
    }

    @Test
    fun chainCheckAndDecryptionDetectAChangedChunk() {
        open()
        (0..2).forEach { vault.sealUploadSlice("enc-1", slice(it, it * 1000L, tone(4000 + it)), CaptureCodecMode.PCM_WAV_16K) }
        val dir = File(root, "encounters/enc-1")
        val ledgerFile = File(dir, "chunks_ledger.json")
        val ledger = JSONArray(ledgerFile.readText())
        // Only the ledger's recorded hash for chunk 1 changes; the chunk files stay as sealed.
        ledger.getJSONObject(1).put("sha256Hex", "0".repeat(64))
        ledgerFile.writeText(ledger.toString())
        assertFalse(vault.verifyCryptographicIntegrity("enc-1"))

        val chunk = File(dir, "chunks/seq_000002.enc")
        val bytes = chunk.readBytes()
        // Flips one bit 20 bytes before the end of the stored chunk; the test only requires that
        // decryption throws some exception.
        bytes[bytes.size - 20] = (bytes[bytes.size - 20].toInt() xor 1).toByte()
        chunk.writeBytes(bytes)
        try {
            vault.decryptChunkBytesForUpload("enc-1", 2)
            fail("a changed chunk must not decrypt")
        } catch (expected: Exception) {
        }
    }

    @Test
    fun resealedLastSliceKeepsTheChainAndAnEntryMissingAFieldLosesOnlyItself() {
        open()
        (0..1).forEach { vault.sealUploadSlice("enc-1", slice(it, it * 1000L, tone(4000 + it)), CaptureCodecMode.PCM_WAV_16K) }
        // Sealing sequence 1 again replaces the last slice, and the chain must still verify
        // afterwards.
        vault.sealUploadSlice("enc-1", slice(1, 1000L, tone(4500)), CaptureCodecMode.PCM_WAV_16K)
        assertTrue(vault.verifyCryptographicIntegrity("enc-1"))

        val ledgerFile = File(root, "encounters/enc-1/chunks_ledger.json")
        val ledger = JSONArray(ledgerFile.readText())
        // Entry 0 loses its hash field. After the next seal, listPendingChunks returns only
        // entries 1 and 2, so the damaged entry drops out alone.
        ledger.getJSONObject(0).remove("sha256Hex")
        ledgerFile.writeText(ledger.toString())
        vault.sealUploadSlice("enc-1", slice(2, 2000L, tone(4000)), CaptureCodecMode.PCM_WAV_16K)
        assertEquals(listOf(1, 2), vault.listPendingChunks("enc-1").map { it.envelope.chunkIndex })

        vault.togglePhysicalExamPhase("enc-1", 2000)
        val crypto = AesGcmVaultCrypto()
        val transcripts = File(root, "encounters/enc-1/transcripts.enc")
        // The test must use the same associated data the vault uses for the transcripts file, or
        // decryptPacked would fail here.
        val aad = "enc-1:transcripts".toByteArray()
        // The appended entry has only a segmentId. After the second toggle, only the start and end
        // markers come back, so readLocalTranscripts skips the incomplete entry.
        val entries = JSONArray(String(crypto.decryptPacked(transcripts.readBytes(), aad))).put(JSONObject().put("segmentId", "no-text"))
        transcripts.writeBytes(crypto.encryptPacked(entries.toString().toByteArray(), aad))
        vault.togglePhysicalExamPhase("enc-1", 4000)
        assertEquals(listOf("start", "end"), vault.readLocalTranscripts("enc-1").map { it.markerAction })
    }

    @Test
    fun manifestGoesFromRecordingThroughExamAndPauseToSyncedAndPurged() {
        val opened = open()
        assertEquals("recording", opened.status)
        vault.sealUploadSlice("enc-1", slice(0, 0, tone(4000)), CaptureCodecMode.PCM_WAV_16K)
        val exam = vault.togglePhysicalExamPhase("enc-1", 2000)
        assertTrue(exam.isPhysicalExamActive)
        // A slice starting at 2500 ms, after the exam toggle at 2000 ms, is tagged physical_exam.
        val examChunk = vault.sealUploadSlice("enc-1", slice(1, 2500, tone(4000)), CaptureCodecMode.PCM_WAV_16K)
        assertEquals("physical_exam", examChunk.envelope.clinicalPhase)

        // Pausing closes the open exam with an end marker.
        val paused = vault.sealCheckpointNow("enc-1", "paused")!!
        assertEquals("paused", paused.status)
        assertFalse(paused.isPhysicalExamActive)
        assertEquals(listOf("start", "end"), vault.readLocalTranscripts("enc-1").map { it.markerAction })

        // Opening the same key again resumes the encounter: the same captureId, with both sealed
        // chunks still pending.
        val resumed = open()
        assertEquals("recording", resumed.status)
        assertEquals(opened.captureId, resumed.captureId)
        assertEquals(2, resumed.pendingChunksCount)

        // Binding to server ids alone does not make it fully synced while chunks are pending.
        val bound = vault.bindReconciledServerEncounter("enc-1", "srv-enc", "srv-sess")
        assertFalse(bound.isFullySynced)
        // The receipts carry status 200. Chunk 0's text yields a single server_verbatim transcript
        // whose text is a corrected form while rawVerbatimText keeps the input; chunk 1's empty
        // text adds none.
        vault.markChunkSyncedRetainingMaster("enc-1", 0, UploadAckReceipt("srv-enc", "srv-sess", 200, "rcpt-0"), "eh el paciente toma tramador")
        vault.markChunkSyncedRetainingMaster("enc-1", 1, UploadAckReceipt("srv-enc", "srv-sess", 200, "rcpt-1"), "")
        val server = vault.readLocalTranscripts("enc-1").single { it.source == "server_verbatim" }
        assertEquals("el paciente toma tramadol", server.text)
        assertEquals("eh el paciente toma tramador", server.rawVerbatimText)

        // Called without a status, the checkpoint finalizes the encounter, and that counts as
        // fully synced once every chunk is acknowledged.
        val finalized = vault.sealCheckpointNow("enc-1")!!
        assertEquals("finalized", finalized.status)
        assertTrue(finalized.isFullySynced)
        // Purging reports one encounter removed and leaves no manifests.
        assertEquals(1, vault.purgeClosedAndSyncedEncountersExplicitly())
        assertTrue(vault.listAllManifests().isEmpty())
    }

    @Test
    fun refusesUnverifiedAcksAndUnopenedEncounters() {
        open()
        vault.sealUploadSlice("enc-1", slice(0, 0, tone(4000)), CaptureCodecMode.PCM_WAV_16K)
        try {
            // A 409 receipt is refused with IllegalArgumentException, and the next check shows the
            // chunk still pending.
            vault.markChunkSyncedRetainingMaster("enc-1", 0, UploadAckReceipt("e", "s", 409, "r"))
            fail("a 409 receipt must be refused")
        } catch (expected: IllegalArgumentException) {
        }
        assertEquals(1, vault.getManifest("enc-1")!!.pendingChunksCount)
        try {
            // Sealing for a key never opened throws IllegalStateException.
            vault.sealUploadSlice("never-opened", slice(0, 0, tone(100)), CaptureCodecMode.PCM_WAV_16K)
            fail("sealing needs an opened encounter")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun reopeningCutsATornMasterFrameAndKeepsAdpcmFramesDecodable() {
        open(codec = CaptureCodecMode.ADPCM_IMA_16K)
        val before = tone(32_000)
        vault.appendMasterPcm("enc-1", before)
        vault.sealCheckpointNow("enc-1", "emergency_sealed")
        val masterFile = File(root, "encounters/enc-1/master_audio.csbox")
        // Seven extra bytes after the committed frame leave an incomplete frame at the end of the
        // file.
        masterFile.appendBytes(byteArrayOf(0x43, 0x53, 0x42, 0x31, 0, 0, 0))

        // Reopening keeps one committed frame, so the partial tail is cut. The 1000 new samples
        // then follow the first frame: 32,000 + 1000 = 33,000.
        val reopened = open(codec = CaptureCodecMode.PCM_WAV_16K)
        assertEquals(1, reopened.masterFramesCommitted)
        val after = tone(1000)
        vault.appendMasterPcm("enc-1", after)
        val pcm = vault.reconstructMasterPcm("enc-1")
        assertEquals(33_000, pcm.size)
        assertArrayEquals(after, pcm.copyOfRange(32_000, 33_000))
        // Past the few samples in which the ADPCM step adapts, the frame tracks the tone closely.
        val maxError = (16 until 32_000).maxOf { kotlin.math.abs(pcm[it] - before[it]) }
        assertTrue("ADPCM error $maxError", maxError < 200)
    }
}
