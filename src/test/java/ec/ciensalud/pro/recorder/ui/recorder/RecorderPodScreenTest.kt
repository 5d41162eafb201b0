package ec.ciensalud.pro.recorder.ui.recorder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ec.ciensalud.pro.recorder.MainActivity
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.clinicserver.ClinicServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The recorder screen as MainActivity shows it, paired with the clinic server replacement and
 * unlocked for the day, driven by the text on screen.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderPodScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The keystore stand-in must be in place before the activity initialises the coordinator.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ -> AndroidKeyStoreStandIn.install(); base }).around(compose)

    private val coordinator = MandilRuntimeCoordinator
    private val state get() = coordinator.uiState.value
    private val ctx get() = compose.activity.applicationContext

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    private fun untilShown(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Pairs with this class's server by a desk PIN (once; the coordinator outlives each activity) and opens today's gate. */
    @Before
    fun pairedAndUnlocked() {
        if (!state.isPaired || state.serverBaseUrl.trimEnd('/') != baseUrl.trimEnd('/')) {
            if (state.isPaired) {
                if (state.isRecording || state.isPaused) coordinator.finalizeRecording(ctx)
                until { !state.isRecording && !state.isPaused }
                coordinator.unpairLocalDevice(ctx)
                until { !state.isPaired }
            }
            coordinator.pairDevice(ctx, baseUrl, server.admin("pairings", JSONObject()).getString("pin_code"), "Robolectric")
            until { state.isPaired && state.doctorProfile != null }
        }
        coordinator.recordBiometricUnlockToday(ctx)
        coordinator.recordDailyConsentToday(ctx)
        coordinator.setConsultationMode(ConsultationMode.WITH_PATIENT)
        coordinator.unlinkPatient()
        untilShown("Autorizar PC")
    }

    @Test
    fun searchesLinksUnlinksAndLinksInContingency() {
        compose.onNodeWithText("Cédula o nombre del paciente").performTextInput("Carlos")
        compose.onNodeWithText("Buscar").performClick()
        untilShown("Carlos Mendoza Ruiz")
        compose.onNodeWithText("Carlos Mendoza Ruiz").performClick()
        untilShown("Alergias: Penicilina")
        assertEquals("pat_0001", state.linkedPatient?.patientId)

        compose.onNodeWithText("Desvincular").performScrollTo().performClick()
        until { state.linkedPatient == null }
        compose.onNodeWithText("Cédula o nombre del paciente").performTextInput("0999999999")
        compose.onNodeWithText("Buscar").performClick()
        untilShown("Vincular «0999999999» en contingencia")
        compose.onNodeWithText("Vincular «0999999999» en contingencia").performClick()
        until { state.linkedPatient?.identifier == "0999999999" }
    }

    @Test
    fun recordsPausesAndStopsIntoTheVaultHistoryAndSwitchesTheTranscript() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Sin paciente").performClick()
        compose.onNodeWithText("Consulta sin paciente").assertExists()
        compose.onNodeWithText("Grabar").performScrollTo().performClick()
        untilShown("Grabando")
        val key = state.activeLocalEncounterKey!!

        compose.onNodeWithText("Pausar").performScrollTo().performClick()
        untilShown("En pausa")
        compose.onNodeWithText("Reanudar").assertExists()
        compose.onNodeWithText("Detener").performScrollTo().performClick()
        until { !state.isRecording && !state.isPaused && state.vaultHistory.any { it.localEncounterKey == key } }
        untilShown("Encuentro #${state.vaultHistory.size} ·")

        compose.onNodeWithText("Literal").performScrollTo().performClick()
        until { state.showLiteralTranscripts }
        compose.onNodeWithText("Limpia").performClick()
        until { !state.showLiteralTranscripts }
    }

    @Test
    fun picksTheMicrophoneFromTheBluetoothPill() {
        val phoneMic = "Micrófono del teléfono (Modo Bolsillo)"
        compose.onAllNodesWithText(phoneMic)[0].performClick()
        compose.onNodeWithText("Elige qué micrófono usar en Mandil APP").assertExists()
        compose.onNode(hasText(phoneMic) and hasAnyAncestor(isDialog())).performClick()
        until { state.preferredAudioInputKey == "builtin" }
        compose.onNodeWithText("Cerrar").performScrollTo().performClick()
        until { compose.onAllNodesWithText("Elige qué micrófono usar en Mandil APP").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun drawerTakesTheAvatarFromTheCameraAndChangesThePracticeLocation() {
        compose.onNodeWithContentDescription("Perfil médico").performClick()
        compose.onNodeWithText("Consultorio Calle Larga").performScrollTo().performClick()
        until { state.doctorProfile?.activeLocationId == "loc_cuenca" }
        untilShown("Consultorio Calle Larga · Cuenca")

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Cámara").performScrollTo().performClick()
        val shadowActivity = shadowOf(compose.activity)
        val cameraIntent = shadowActivity.nextStartedActivityForResult.intent
        val photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        shadowActivity.receiveResult(cameraIntent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        until { state.doctorProfile?.avatarDataUrl.orEmpty().startsWith("data:image") }
        compose.onNodeWithContentDescription("Avatar médico").assertExists()
    }

    companion object {
        private val server = ClinicServer()
        private val baseUrl: String by lazy { server.start() }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
