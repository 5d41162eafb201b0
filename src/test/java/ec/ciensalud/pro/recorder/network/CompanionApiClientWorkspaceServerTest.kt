/*
 * Checks CompanionApiClient's calls for an already paired device against the in-process clinic
 * server: profile edits under a revision check, patient lookup, the active-encounter pointer,
 * heartbeats and signals, audio chunk upload and transcription, offline reconciliation, MFA
 * challenges, the server-sent event stream and UX telemetry. A fresh PIN pairing before each test
 * supplies the credentials that every call sends. Server-side setup and inspection go through
 * server.admin, either to create objects such as MFA challenges and closures, or to read the
 * stored state and compare it with what the client returned.
 */
package ec.ciensalud.pro.recorder.network

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Profile, patients, encounters, audio, MFA, SSE and telemetry calls of CompanionApiClient against the clinic server replacement. */
class CompanionApiClientWorkspaceServerTest : ClinicServerTestBase() {
    /**
     * This is set anew before each test, so no test reuses another test's device.
     */
    private lateinit var creds: CompanionCredentials

    @Before fun pair() {
        creds = pairWithPin()
    }

    @Test fun profilePatchWithAStaleRevisionConflictsAndTheCurrentOneApplies() {
        val profile = ok(client.fetchDoctorProfile(creds))
        // A fresh server profile starts at revision 1.
        assertEquals(1, profile.revision)
        val values = JSONObject().put("city", "Loja").put("ui_preferences", JSONObject().put("palette", "andes"))
        // Revision 0 is behind the current 1, so the patch is refused with 409 and nothing
        // changes; sending 1 applies it and raises the revision to 2.
        assertEquals(ApiOutcome.Conflict(409, "revision_conflict"), client.patchDoctorProfile(creds, 0, values))
        val patched = ok(client.patchDoctorProfile(creds, profile.revision, values))
        assertEquals(2, patched.revision)
        assertEquals("Loja", ok(client.fetchDoctorProfile(creds)).city)
        // The nested ui_preferences object comes back in the patched profile, not only the plain
        // fields.
        assertEquals("andes", patched.uiPreferences.toJson().getString("palette"))
    }

    @Test fun patientSearchMatchesNameOrIdentifierAndSummaryLoadsById() {
        // Leading and trailing spaces in the query still give a match by name, and the next search
        // matches by identifier instead.
        val found = ok(client.searchCompanionPatients(creds, " castro "))
        assertEquals(listOf("0923456781"), found.map { it.identifier })
        assertEquals(listOf("pat_0003"), ok(client.searchCompanionPatients(creds, "0104567892")).map { it.patientId })
        assertEquals("Carlos Mendoza Ruiz", ok(client.fetchCompanionPatientSummary(creds, "pat_0001")).name)
        // An unknown patient id is a 404 Conflict, not an empty summary.
        assertEquals(ApiOutcome.Conflict(404, "patient_not_found"), client.fetchCompanionPatientSummary(creds, "pat_9"))
    }

    @Test fun startedEncounterBecomesThePointerWhichCanBeClearedAndSetAgain() {
        // Starting with a patient also sets the active pointer and returns that patient's summary.
        val started = ok(client.startCompanionEncounter(creds, ConsultationMode.WITH_PATIENT, "pat_0001"))
        assertEquals("open", started.encounter.status)
        // The pointer's badge carries the linked patient's identifier.
        assertEquals("1719876543", started.activePointer?.patientBadge)
        assertEquals("Carlos Mendoza Ruiz", started.patientSummary?.name)
        assertEquals(started.encounter.sessionId, ok(client.fetchActiveEncounter(creds))?.sessionId)

        // Publishing null clears the pointer and returns null, and fetching afterwards also gives
        // null.
        assertNull(ok(client.publishActiveEncounterPointer(creds, null)))
        assertNull(ok(client.fetchActiveEncounter(creds)))
        assertEquals(started.encounter.encounterId, ok(client.publishActiveEncounterPointer(creds, started.encounter.encounterId))?.encounterId)
        // Pointing at an unknown encounter is a 404 Conflict, like signals and patient lookups.
        assertEquals(ApiOutcome.Conflict(404, "encounter_not_found"), client.publishActiveEncounterPointer(creds, "enc_unknown"))
    }

    @Test fun heartbeatAndSignalsAreLoggedAndFinalizeKeepsTheEncounterOpen() {
        val encounter = ok(client.startCompanionEncounter(creds, ConsultationMode.GENERAL_CONSULT, null)).encounter
        // The telemetry fields are positional; only the recording state value is read back below,
        // stored under the device id.
        val telemetry = CompanionTelemetryPayload(creds.deviceId, creds.deviceName, "recording", true, 80, false, 300, true,
            5000, 900, "pcm_wav_16k", 1024L, 2, 1, "builtin_pocket_dsp", true, -32.5, 1)
        ok(client.postHeartbeat(creds, encounter.encounterId, telemetry))
        ok(client.postSignal(creds, encounter.encounterId, "mark_physical_exam_phase", "Inicio examen físico #1"))
        // This signal is sent without a label, and the encounter is still open afterwards.
        ok(client.postSignal(creds, encounter.encounterId, "finalize_encounter_capture"))

        // Only one encounter exists in this test, so it sits at index 0.
        val stored = server.admin("state").getJSONArray("encounters").getJSONObject(0)
        assertEquals("recording", stored.getJSONObject("telemetry").getJSONObject(creds.deviceId).getString("recording_state"))
        // Both signals are stored, the labelled one and the unlabelled one.
        assertEquals(2, stored.getJSONArray("signals").length())
        assertEquals("open", ok(client.fetchEncounterDetail(creds, encounter.encounterId)).status)
        assertEquals(ApiOutcome.Conflict(404, "encounter_not_found"), client.postSignal(creds, "enc_unknown", "request_assistant_consult"))
    }

    @Test fun uploadedChunkComesBackAsItsTranscriptSilenceIsEmptyAndAClosedEncounterRefuses() {
        val encounter = ok(client.startCompanionEncounter(creds, ConsultationMode.GENERAL_CONSULT, null)).encounter
        // Segment ids follow cap1_s<seq>_a1, and each chunk starts 1500 ms after the previous one,
        // so sequence 2 starts at 3000 ms.
        fun upload(seq: Int, audio: ByteArray) = client.uploadAudioChunk(creds, encounter.sessionId, "cap1_s${seq}_a1", "cap1",
            seq, seq * 1500L, "audio/wav", "wav", audio)

        // At 16 kHz, 1.5 s of audio is 24000 samples of the tone.
        val result = ok(upload(0, wav(1.5, 8000)))
        assertEquals("cap1_s0_a1", result.receiptSegmentId)
        // The expected text reports the duration and a level; as arithmetic, a sine with peak 8000
        // has an RMS of about 5657, which is about -15 dBFS of 32768.
        assertEquals("Segmento 0: 1.5 segundos de audio, nivel alto (-15 dBFS).", result.verbatimSegmentText)
        // Amplitude 0 gives all-zero samples, which are refused as an empty transcription, so only
        // sequence 0 is stored.
        assertEquals(ApiOutcome.Conflict(422, "transcription_empty"), upload(1, wav(1.0, 0)))
        val detail = ok(client.fetchEncounterDetail(creds, encounter.encounterId))
        assertEquals(listOf(0), detail.transcripts.map { it.sequence })

        server.admin("encounters/${encounter.encounterId}/close", JSONObject())
        // After the admin closes the encounter, any further chunk is refused with 409.
        assertEquals(ApiOutcome.Conflict(409, "encounter_not_open"), upload(2, wav(1.0, 8000)))
    }

    @Test fun offlineEncounterReconcilesOnceAndLinksThePatientByIdentifier() {
        val first = ok(client.reconcileOfflineEncounter(creds, "local_enc_42", "with_patient", "0923456781", "María"))
        // Repeating the same local key with empty patient fields returns the same session, and the
        // patient linked through the first call's identifier stays linked.
        val again = ok(client.reconcileOfflineEncounter(creds, "local_enc_42", "with_patient", "", ""))
        assertEquals(first.sessionId, again.sessionId)
        assertEquals("pat_0002", server.admin("state").getJSONArray("encounters").getJSONObject(0).getString("patientId"))
    }

    @Test fun mfaChallengeIsPendingUntilAnsweredAndAWrongNumberAsksForANewOne() {
        val first = server.admin("mfa-challenges", JSONObject())
        // The non-null assertion fails the test if no challenge is pending.
        val pending = ok(client.fetchPendingMfaChallenge(creds))!!
        assertEquals(first.getString("challenge_id"), pending.challengeId)
        // This picks any offered choice other than the correct number; first throws if no choice
        // differs.
        val wrong = pending.choices.first { it != first.getInt("correct_number") }
        // A wrong number is answered as UnauthorizedRevoked with its reason, after which a new
        // challenge is needed.
        assertEquals(ApiOutcome.UnauthorizedRevoked("mandil_number_mismatch"),
            client.respondMfaChallenge(creds, pending.challengeId, "approve", wrong, true))

        val second = server.admin("mfa-challenges", JSONObject())
        val id = second.getString("challenge_id")
        assertEquals("approved", ok(client.respondMfaChallenge(creds, id, "approve", second.getInt("correct_number"), true)))
        // Once a challenge is approved, a later deny is a 409.
        assertEquals(ApiOutcome.Conflict(409, "challenge_already_resolved"), client.respondMfaChallenge(creds, id, "deny"))
        // Nothing is pending after the approval, so the fetch returns null.
        assertNull(ok(client.fetchPendingMfaChallenge(creds)))
        val third = server.admin("mfa-challenges", JSONObject()).getString("challenge_id")
        // An upper-case DENY is accepted and answered as denied.
        assertEquals("denied", ok(client.respondMfaChallenge(creds, third, "DENY")))
    }

    @Test fun sseStreamDeliversPointerChangesMfaChallengesAndRevocation() {
        val events = LinkedBlockingQueue<String>()
        // Each callback appends a tag to a blocking queue, so the test thread can wait for events
        // in the order they arrive.
        val source = client.subscribeCompanionSse(
            creds,
            onActiveEncounterChanged = { events += "pointer:${it?.encounterId}" },
            onRevoked = { events += "revoked" },
            onDisconnected = { events += "disconnected" },
            onProfileUpdated = { events += "profile" },
            onMfaChallenge = { events += "mfa:${it.challengeId}" },
            onMfaResolved = { events += "resolved:$it" },
        )
        try {
            // The stream first reports the current pointer, which is null because no encounter
            // exists yet; poll returns null after 10 s, so a missing event fails the assertion
            // instead of hanging.
            assertEquals("pointer:null", events.poll(10, TimeUnit.SECONDS))
            val encounter = ok(client.startCompanionEncounter(creds, ConsultationMode.GENERAL_CONSULT, null)).encounter
            assertEquals("pointer:${encounter.encounterId}", events.poll(10, TimeUnit.SECONDS))
            val challenge = server.admin("mfa-challenges", JSONObject()).getString("challenge_id")
            assertEquals("mfa:$challenge", events.poll(10, TimeUnit.SECONDS))
            // A profile edit made on the desk side is pushed as a profile event.
            server.admin("profile", JSONObject().put("values", JSONObject().put("city", "Ambato")))
            assertEquals("profile", events.poll(10, TimeUnit.SECONDS))
            server.admin("devices/${creds.deviceId}/revoke", JSONObject())
            assertEquals("revoked", events.poll(10, TimeUnit.SECONDS))
        } finally {
            // The stream is cancelled even when an assertion fails, so it does not outlive the
            // test.
            source.cancel()
        }
    }

    @Test fun uxTelemetryIngestsEachEventOnce() {
        val events = listOf("ev_1", "ev_2").map {
            JSONObject().put("event_id", it).put("client_surface", "mandil_android").put("zone", "recorder")
                .put("event_code", "tap").put("metrics", JSONObject()).put("occurred_at_utc", "2026-01-01T00:00:00Z")
        }
        // Two new event ids give a count of 2; sending the same batch again ingests 0 because
        // those ids were already seen.
        assertEquals(2, ok(client.uploadUxTelemetryBatch(creds, events)))
        assertEquals(0, ok(client.uploadUxTelemetryBatch(creds, events)))
    }
}
