package ec.ciensalud.pro.recorder.service

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The phone approving what the doctor does at the workstation: MFA number matching and QR login. */
class CoordinatorDeskApprovalTest : CoordinatorHarness() {

    /** Paired, with the live link past its first pull and listening on the SSE stream. */
    @Before fun paired() {
        pairWithPin()
        eventually("live link subscribed") { server.admin("state").getJSONArray("sse_subscribers").takeIf { it.length() > 0 } }
    }

    /** A challenge raised at the desk reaches the phone over the live link's stream. */
    private fun pendingChallenge(): JSONObject {
        val challenge = server.admin("mfa-challenges", JSONObject())
        await("challenge on the phone") { it.pendingMfaChallenge?.challengeId == challenge.getString("challenge_id") }
        return challenge
    }

    private fun challengeStatus(id: String) = server.admin("mfa-challenges/$id")

    @Test fun mfaApprovalWithTheRightNumberLogsTheBrowserIn() {
        val challenge = pendingChallenge()
        val id = challenge.getString("challenge_id")
        coordinator.approveMfaChallengeWithBiometric(app, id, challenge.getInt("correct_number"))
        val status = eventually("approved") { challengeStatus(id).takeIf { it.getString("status") == "approved" } }
        assertTrue(status.getBoolean("biometric_verified"))
        await("challenge cleared") { it.pendingMfaChallenge == null && !it.mfaApprovalSubmitInProgress }
    }

    @Test fun mfaDenialBlocksTheAttempt() {
        val id = pendingChallenge().getString("challenge_id")
        coordinator.denyMfaChallenge(app, id)
        assertEquals(null, state.pendingMfaChallenge)
        eventually("denied") { challengeStatus(id).takeIf { it.getString("status") == "denied" } }
    }

    @Test fun qrLoginApprovalAuthorisesTheWorkstation() {
        val qr = server.admin("qr-sessions", JSONObject().put("mode", "login"))
        coordinator.completeQrAuthWithBiometric(app, qr.getString("qr_payload"))
        val session = eventually("QR login approved") {
            server.admin("qr-sessions/" + qr.getString("qr_token")).takeIf { it.getString("status") == "approved" }
        }
        assertEquals("prof_demo01", session.getString("professionalId"))
        assertTrue(state.biometricUnlockedToday && state.dailyConsentAcceptedToday)
    }
}
