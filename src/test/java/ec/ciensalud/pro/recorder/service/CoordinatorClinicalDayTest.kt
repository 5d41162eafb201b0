/*
 * Drives the recorder coordinator through a paired doctor's day against the in-process clinic
 * server from CoordinatorHarness. It covers profile sync, the daily gate across time zones,
 * patient search and linking, recording with pause and resume, silent audio, the physical exam
 * toggle, draining the offline outbox by hand and by the background worker, and unpairing. Actions
 * are fire-and-forget calls on the coordinator. The tests then wait on published state with await,
 * or on a condition with eventually, and compare the local vault manifest with the server's stored
 * encounters.
 */
package ec.ciensalud.pro.recorder.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import java.io.File
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A paired doctor's day: profile, daily gate, patient, recording and its upload, through the coordinator. */
class CoordinatorClinicalDayTest : CoordinatorHarness() {

    private fun pairedAndUnlocked() {
        pairWithPin()
        unlockToday()
    }

    /** Starts a consultation without patient and waits until the server holds its encounter. */
    private fun startGeneralConsult(): String {
        // No patient is linked here, so the mode is set to general consult before starting.
        coordinator.setConsultationMode(ConsultationMode.GENERAL_CONSULT)
        coordinator.startOrResumeRecording(app, false, "", "")
        // await returns the state that met the condition, and that state carries the new local
        // encounter key.
        val key = await("recording") { it.isRecording }.activeLocalEncounterKey!!
        // Waits until the vault manifest records the server encounter id, which the server lookups
        // below need.
        eventually("encounter bound to the server") { coordinator.vault.getManifest(key)?.serverEncounterId }
        return key
    }

    /**
     * Finds the server encounter whose id the manifest holds; single fails unless exactly one
     * encounter matches.
     */
    private fun serverTranscripts(key: String) =
        serverEncounters().single { it.getString("id") == coordinator.vault.getManifest(key)!!.serverEncounterId }.getJSONArray("transcripts")

    @Test fun profileSyncAppliesTheDeskEdit() {
        pairWithPin()
        server.admin("profile", JSONObject().put("values", JSONObject().put("specialty", "Cardiología")))
        coordinator.syncDoctorProfileNow(app)
        // Waits for the new specialty and for loading to finish.
        await("profile synced") { it.doctorProfile?.specialty == "Cardiología" && !it.doctorProfileLoading }
    }

    @Test fun dailyGateHoldsForTheDayItWasRecordedOnly() {
        // By the tz sign rule, Etc/GMT+12 is UTC−12; the restart makes the coordinator start under
        // that zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        restartProcess()
        pairWithPin()
        assertFalse(state.biometricUnlockedToday || state.dailyConsentAcceptedToday)
        unlockToday()
        restartProcess()
        // The gate recorded before the restart is still read back for the same local day.
        assertTrue(state.isPaired && state.biometricUnlockedToday && state.dailyConsentAcceptedToday)
        // 26 hours further east it is already the next day: the gate is shut and recording refused.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
        // UTC+14 is 26 hours ahead of UTC−12, so the local date is always later; for example,
        // 10:00 of one day at UTC−12 is 12:00 of the next day at UTC+14.
        restartProcess()
        assertFalse(state.biometricUnlockedToday || state.dailyConsentAcceptedToday)
        coordinator.setConsultationMode(ConsultationMode.GENERAL_CONSULT)
        coordinator.startOrResumeRecording(app, false, "", "")
        // The refused start leaves the sync state at IDLE.
        assertEquals(VaultSyncState.IDLE, state.syncState)
    }

    @Test fun patientSearchListsMatchesAndLinksTheChosenOne() {
        pairedAndUnlocked()
        coordinator.searchPatients(app, "a")
        // Waits until exactly three matches for "a" are listed.
        val results = await("search results") { it.patientSearchResults.size == 3 }.patientSearchResults
        coordinator.linkPatient(app, results.single { it.identifier == "1719876543" })
        assertEquals("Carlos Mendoza Ruiz", state.linkedPatient?.name)
        // The linked patient also enters the recent list.
        assertTrue(state.recentPatients.any { it.identifier == "1719876543" })
    }

    @Test fun recordingPausedResumedAndFinalisedIsSealedUploadedAndTranscribed() {
        pairedAndUnlocked()
        coordinator.searchPatients(app, "1719876543")
        // A search by the exact identifier ends with a linked patient, with no linkPatient call.
        await("patient linked") { it.linkedPatient != null }
        coordinator.startOrResumeRecording(app, false, "", "")
        val key = await("recording") { it.isRecording }.activeLocalEncounterKey!!
        // Starting the recording starts the foreground service.
        assertEquals(EncounterRecordingForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        speak(14)
        coordinator.pauseRecording(app)
        assertTrue(state.isPaused)
        coordinator.startOrResumeRecording(app, false, "", "")
        // Resuming keeps the same local encounter key.
        assertEquals(key, await("resumed") { it.isRecording }.activeLocalEncounterKey)
        speak(28)
        coordinator.finalizeRecording(app)
        // Finalising stops the service.
        assertEquals(EncounterRecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Waits for at least two sealed chunks with none left to upload; the returned manifest is
        // checked below.
        val manifest = eventually("chunks uploaded") { coordinator.vault.getManifest(key)?.takeIf { it.totalChunksSealed >= 2 && it.pendingChunksCount == 0 } }
        assertEquals("finalized", manifest.status)
        assertTrue(coordinator.verifyEncounterChain(key))
        // Reads every vault file as one character per byte and checks that none holds the RIFF
        // marker of a WAV header in clear.
        assertTrue(File(app.noBackupFilesDir, "mandil_blackbox_vault").walk().filter { it.isFile }.none { String(it.readBytes(), Charsets.ISO_8859_1).contains("RIFF") })
        // The server holds one transcript per sealed chunk.
        assertEquals(manifest.totalChunksSealed, serverTranscripts(key).length())
        val transcripts = coordinator.inspectEncounterTranscripts(key).filter { it.source == "server_verbatim" }
        assertEquals(manifest.totalChunksSealed, transcripts.size)
        assertTrue(transcripts.all { it.rawVerbatimText.contains("segundos de audio") })
    }

    @Test fun silentConsultationStillDrains() {
        mic.speechSeconds = 0
        pairedAndUnlocked()
        val key = startGeneralConsult()
        speak(2)
        coordinator.finalizeRecording(app)
        // The server answers transcription_empty for digital silence; the chunk counts as synced.
        eventually("silent chunk synced") { coordinator.vault.getManifest(key)?.takeIf { it.totalChunksSealed == 1 && it.pendingChunksCount == 0 } }
        // No transcript is stored for the silent chunk.
        assertEquals(0, serverTranscripts(key).length())
    }

    @Test fun physicalExamToggleMarksThePhaseAndTellsTheServer() {
        pairedAndUnlocked()
        val key = startGeneralConsult()
        // The started service shows the ongoing notification; the toggle re-posts it with the phase.
        val service = Robolectric.buildService(EncounterRecordingForegroundService::class.java).create().startCommand(0, 1).get()
        assertTrue(text(shadowOf(service).lastForegroundNotification).startsWith("Grabando"))
        coordinator.togglePhysicalExamPhase(app)
        // The first exam phase gets index 1.
        assertTrue(state.isPhysicalExamActive && state.activePhysicalExamIndex == 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The toggle reposts the notification under the same id with exam text.
        assertTrue(text(notifications.getNotification(shadowOf(service).lastForegroundNotificationId)).startsWith("Examen físico"))
        coordinator.togglePhysicalExamPhase(app)
        assertFalse(state.isPhysicalExamActive)
        // The manifest keeps at least one exam marker after the phase ends.
        assertTrue(coordinator.vault.getManifest(key)!!.physicalExamMarkers >= 1)
        // Waits for at least two signals, with the exam mark first.
        eventually("exam signals on the server") {
            serverEncounters().single { it.getString("id") == coordinator.vault.getManifest(key)!!.serverEncounterId }
                .getJSONArray("signals").takeIf { it.length() >= 2 && it.getJSONObject(0).getString("action") == "mark_physical_exam_phase" }
        }
    }

    /**
     * Returns the notification's body text, or an empty string when it is absent.
     */
    private fun text(n: Notification) = n.extras.getString(NotificationCompat.EXTRA_TEXT).orEmpty()

    /** Records two spoken slices while the server is down; they wait in the vault. */
    private fun recordWhileServerDown(): String {
        pairedAndUnlocked()
        val key = startGeneralConsult()
        // The server goes down after the encounter is bound, so the chunks sealed afterwards
        // cannot upload.
        server.stop()
        speak(28)
        coordinator.finalizeRecording(app)
        // Waits until the outbox work exists, the coordinator is not resolving and at least two
        // chunks are pending.
        eventually("drains failed") { outboxWork()?.takeIf { !state.isResolving && coordinator.vault.getManifest(key)!!.pendingChunksCount >= 2 } }
        Thread.sleep(1_000)
        server.start()
        return key
    }

    /**
     * Returns the outbox's unique work, or null if it was never enqueued.
     */
    private fun outboxWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ciensalud_mandil_blackbox_outbox_sync").get().firstOrNull()

    @Test fun manualOutboxSyncUploadsWhatWaitedInTheVault() {
        val key = recordWhileServerDown()
        coordinator.manualSyncOutboxNow(app)
        val banner = await("manual sync done") { !it.isWorking }.statusBannerEs.orEmpty()
        // The banner must report a count that starts with a non-zero digit; the banner is also the
        // failure message.
        assertTrue(banner, Regex("""Sincronización completa \([1-9]""").containsMatchIn(banner))
        assertEquals(0, coordinator.vault.getManifest(key)!!.pendingChunksCount)
        assertTrue(serverTranscripts(key).length() >= 2)
    }

    @Test fun backgroundSyncWorkerDrainsOnceTheNetworkIsUpAndReportsTelemetry() {
        val key = recordWhileServerDown()
        val work = outboxWork()!!
        // The work stays enqueued while the network is not up.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The worker waits for a connected (validated) network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as having internet and as validated, then tells every
        // registered callback, so listeners see a usable network.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        eventually("worker succeeded") { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.takeIf { it.state == WorkInfo.State.SUCCEEDED } }
        assertEquals(0, coordinator.vault.getManifest(key)!!.pendingChunksCount)
        val events = server.admin("state").getJSONArray("ux_events")
        // The worker also posts a chunk_synced UX event to the server.
        assertTrue((0 until events.length()).any { events.getJSONObject(it).getString("event_code") == "mandil.chunk_synced" })
    }

    @Test fun unpairIsRefusedWhileRecordingAndDoneAfter() {
        pairedAndUnlocked()
        startGeneralConsult()
        // Unpairing while recording is refused, so the pairing and the doctor login stay.
        coordinator.unpairLocalDevice(app)
        assertTrue(state.isPaired && coordinator.hasDoctorLogin(app))
        coordinator.finalizeRecording(app)
        // After finalising, unpairing removes both the pairing and the doctor login.
        coordinator.unpairLocalDevice(app)
        assertFalse(state.isPaired || coordinator.hasDoctorLogin(app))
    }
}
