package ec.ciensalud.pro.recorder.service

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ways a phone links to the doctor's account, through the coordinator against the clinic server replacement. */
class CoordinatorPairingTest : CoordinatorHarness() {

    @Test fun pinPairingSavesTheLoginAndTheDoctorProfile() {
        val paired = pairWithPin()
        assertEquals("prof_demo01", paired.professionalId)
        assertEquals(baseUrl, paired.serverBaseUrl)
        assertTrue(coordinator.hasDoctorLogin(app))
        assertEquals(1, server.admin("state").getJSONArray("devices").length())
    }

    @Test fun autoPairingLoopPairsOnceTheDeskClaimsTheWord() {
        coordinator.startOrRefreshAutoPairingLoop(app, overrideServerBaseUrl = baseUrl)
        // The desk claims the word the phone shows; the loop that ensureInitialized started against the
        // default address may still be winding down, so the desk looks again until the phone is paired.
        eventually("paired by the loop", 40_000) {
            state.takeIf { it.isPaired } ?: null.also {
                runCatching { server.admin("claim", JSONObject().put("word_token", state.wordToken)) }
                Thread.sleep(400)
            }
        }
        assertTrue(coordinator.hasDoctorLogin(app))
    }

    @Test fun qrBindLinksThePhoneAndConsumesTheSession() {
        val qr = server.admin("qr-sessions", JSONObject().put("mode", "bind"))
        coordinator.completeQrAuthWithBiometric(app, qr.getString("qr_payload"))
        await("paired by QR") { it.isPaired && it.doctorProfile != null }
        assertEquals("consumed", server.admin("qr-sessions/" + qr.getString("qr_token")).getString("status"))
    }

    @Test fun directLoginAsksForTheMfaCodeThenLinks() {
        coordinator.startDirectLoginPasswordStep(app, baseUrl, "medico@example.test", "Consulta-2026")
        await("MFA step") { it.directLoginMfaPending }
        coordinator.submitDirectLoginMfaStep(app, server.currentTotp())
        val paired = await("paired by direct login") { it.isPaired && it.doctorProfile != null }
        assertEquals("prof_demo01", paired.professionalId)
    }
}
