/*
 * Exercises CompanionApiClient's ways of getting a device credential against the in-process clinic
 * server: a desk-issued PIN, a word the phone proposes and the desk claims, QR bind and QR login,
 * and password plus second factor. Each test first has server.admin create the desk side, such as
 * a PIN, a QR session, a claim or a revocation. It then drives the client and checks the returned
 * ApiOutcome and, where it matters, what the server stored. Single-use rules are checked by
 * repeating the same call and expecting a Conflict with its status and reason code.
 */
package ec.ciensalud.pro.recorder.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing and login flows of CompanionApiClient against the clinic server replacement. */
class CompanionApiClientPairingServerTest : ClinicServerTestBase() {

    @Test fun pinRedeemIssuesSignedCredentialsOnceAndRefusesUnknownCodes() {
        val pin = server.admin("pairings", JSONObject()).getString("pin_code")
        val creds = ok(client.redeemPairing(baseUrl, pin, PHONE))
        assertTrue(creds.hasValidSignedFormat)
        assertEquals(baseUrl, creds.serverBaseUrl)
        // The subject is read out of the token itself, so it must equal the seeded professional
        // the desk acts as.
        assertEquals("prof_demo01", CompanionCredentials.extractSubjectFromSignedToken(creds.companionToken))
        assertEquals(listOf(PHONE), ok(client.listCompanionDevices(creds)).map { it.deviceName })
        // Reusing a PIN that already produced credentials is a 409, while a code that was never
        // issued gets the 422 on the next line.
        assertEquals(ApiOutcome.Conflict(409, "pairing_code_consumed"), client.redeemPairing(baseUrl, pin, PHONE))
        assertEquals(ApiOutcome.Conflict(422, "pairing_code_invalid"), client.redeemPairing(baseUrl, "000-000", PHONE))
    }

    @Test fun deviceRequestStaysPendingUntilTheDeskClaimsItsWord() {
        val ticket = ok(client.requestDevicePairingCode(baseUrl, PHONE, "cedro-faro-47"))
        assertEquals("cedro-faro-47", ticket.wordToken)
        // Until the desk claims the word, polling returns Ok wrapping Pending rather than an
        // error.
        assertTrue(ok(client.pollDevicePairingCode(ticket, PHONE)) is DevicePairingPollOutcome.Pending)
        // A second phone asking for the same word while it is held gets another one.
        val other = ok(client.requestDevicePairingCode(baseUrl, "Moto g · ID:1234567890", "cedro-faro-47"))
        assertTrue(other.wordToken != ticket.wordToken)

        server.admin("claim", JSONObject().put("word_token", ticket.wordToken))
        // The cast makes the test fail if the poll still reports Pending after the claim.
        val paired = ok(client.pollDevicePairingCode(ticket, PHONE)) as DevicePairingPollOutcome.Paired
        assertTrue(paired.credentials.hasValidSignedFormat)
        assertEquals(PHONE, paired.credentials.deviceName)
        assertEquals("prof_demo01", ok(client.fetchDoctorProfile(paired.credentials)).professionalId)
        // The same ticket with a different poll secret is refused, so the secret, not the word,
        // authorises the poll.
        assertTrue(client.pollDevicePairingCode(ticket.copy(pollSecret = "x"), PHONE) is ApiOutcome.Conflict)
    }

    @Test fun qrBindRedeemsOnceAndQrLoginIsApprovedByThePairedPhone() {
        // The bind payload is itself a JSON string whose short keys u and t hold the base URL and
        // the token the client redeems.
        val bind = JSONObject(server.admin("qr-sessions", JSONObject().put("mode", "bind")).getString("qr_payload"))
        val creds = ok(client.redeemQrBindAndApprove(bind.getString("u"), bind.getString("t"), PHONE, biometricVerified = true))
        assertEquals("prof_demo01", creds.professionalId)
        // A second redemption of the same bind token conflicts, even when it is sent to the same
        // base URL.
        assertTrue(client.redeemQrBindAndApprove(baseUrl, bind.getString("t"), PHONE, true) is ApiOutcome.Conflict)

        val login = server.admin("qr-sessions", JSONObject().put("mode", "login")).getString("qr_token")
        // Approval returns the server's status string, and the next line checks that the server
        // stored the same status.
        assertEquals("approved", ok(client.approvePasswordlessQrSession(creds, null, login, biometricVerified = true)))
        assertEquals("approved", server.admin("qr-sessions/$login").getString("status"))
        assertEquals(ApiOutcome.Conflict(409, "qr_token_consumed"), client.approvePasswordlessQrSession(creds, null, login, true))
    }

    @Test fun directLoginRetriesAWrongCodeThenLinksAndRevokesThePhonesOldRecord() {
        val old = pairWithPin()
        // A wrong password fails at the first step, before any second-factor stage is offered.
        assertTrue(client.beginMobileDirectLogin(baseUrl, PROFESSIONAL_EMAIL, "wrong") is MobileDirectLoginStartOutcome.Failed)

        // Padding and capital letters in the email still reach the MFA stage, so the address is
        // normalised before it is matched.
        val start = client.beginMobileDirectLogin(baseUrl, " Medico@Example.test ", PASSWORD) as MobileDirectLoginStartOutcome.MfaRequired
        // Shifting the current code by 500000 modulo one million always gives a different
        // six-digit code: 123456 becomes 623456, 700000 becomes 200000, and the result is
        // zero-padded to six digits.
        val wrong = ((server.currentTotp().toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        // A wrong code keeps the login alive, and the updated session it returns is what the next
        // attempt must send.
        val retry = client.completeMobileDirectLoginMfa(start.session, wrong, PHONE, TAG, "Pixel 7")
            as MobileDirectLoginMfaOutcome.RetryMfa
        val linked = client.completeMobileDirectLoginMfa(retry.updatedSession, server.currentTotp(), PHONE, TAG, "Pixel 7")
            as MobileDirectLoginMfaOutcome.Linked

        assertTrue(linked.credentials.hasValidSignedFormat)
        assertEquals("prof_demo01", linked.profile.professionalId)
        assertEquals("Lucía Andrade Vera", linked.profile.displayName)
        // The old record of this same phone was revoked on the way, so its token now locks.
        assertTrue(client.listCompanionDevices(old) is ApiOutcome.UnauthorizedRevoked)
        val devices = ok(client.listCompanionDevices(linked.credentials))
        // Two records remain for the phone: the revoked old one is listed before the new active
        // one.
        assertEquals(listOf(true, false), devices.map { it.revoked })
    }

    @Test fun recoveryCodeLogsInOnceAndFiveWrongCodesExpireTheTicket() {
        val start = client.beginMobileDirectLogin(baseUrl, PROFESSIONAL_EMAIL, PASSWORD) as MobileDirectLoginStartOutcome.MfaRequired
        assertTrue(client.completeMobileDirectLoginMfa(start.session, "rc-4821-7730", PHONE, TAG, "Pixel 7")
            is MobileDirectLoginMfaOutcome.Linked)

        var pending = (client.beginMobileDirectLogin(baseUrl, PROFESSIONAL_EMAIL, PASSWORD) as MobileDirectLoginStartOutcome.MfaRequired).session
        // The recovery code consumed above is refused the second time and counts as the first
        // wrong attempt.
        val used = client.completeMobileDirectLoginMfa(pending, "rc-4821-7730", PHONE, TAG, "Pixel 7")
        pending = (used as MobileDirectLoginMfaOutcome.RetryMfa).updatedSession
        repeat(3) { pending = (client.completeMobileDirectLoginMfa(pending, "rc-0", PHONE, TAG, "Pixel 7") as MobileDirectLoginMfaOutcome.RetryMfa).updatedSession }
        // Counting the attempts: the reused code plus three wrong codes give four RetryMfa
        // answers, and this fifth wrong code expires the ticket.
        assertTrue(client.completeMobileDirectLoginMfa(pending, "rc-0", PHONE, TAG, "Pixel 7") is MobileDirectLoginMfaOutcome.TicketExpired)
    }

    @Test fun revokedDeviceLocksThroughEveryAuthenticatedCallWhileTheProbeSeesTheServerOnline() {
        val creds = pairWithPin()
        // The probe needs only the base URL and no credentials.
        assertTrue(client.probeServerServiceActive(baseUrl).online)
        server.admin("devices/${creds.deviceId}/revoke", JSONObject())
        assertTrue(client.fetchDoctorProfile(creds) is ApiOutcome.UnauthorizedRevoked)
        assertTrue(client.fetchActiveEncounter(creds) is ApiOutcome.UnauthorizedRevoked)
        // After revocation the probe still reports online, so the client can tell a revoked device
        // from an unreachable server.
        assertTrue(client.probeServerServiceActive(baseUrl).online)
    }

    private companion object {
        const val PROFESSIONAL_EMAIL = "medico@example.test"
        const val PASSWORD = "Consulta-2026"
        const val TAG = "abcdef0123"
    }
}
