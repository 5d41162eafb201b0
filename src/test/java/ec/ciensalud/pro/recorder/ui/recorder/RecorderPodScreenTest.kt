/*
 * Drives MainActivity's recorder screen by the text and content descriptions Compose exposes, then
 * checks the coordinator's uiState (the harness's state) to confirm each tap took effect. The rule
 * chain installs the keystore replacement before the activity launches. The @Before then pairs by
 * PIN, records the day's fingerprint and consent, and waits for "Autorizar PC", so each test
 * starts on the unlocked screen. The tests cover patient search and contingency linking, a record,
 * pause and stop cycle with the transcript switch, microphone choice, and the profile drawer.
 * Waits go through compose.waitUntil with a 20 s cap rather than the harness's looper polling.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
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
import ec.ciensalud.pro.recorder.service.CoordinatorHarness
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The recorder screen as MainActivity shows it, paired by PIN with the clinic server replacement and
 * unlocked for the day (CoordinatorHarness), driven by the text on screen.
 */
class RecorderPodScreenTest : CoordinatorHarness() {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The keystore stand-in must be in place before the activity initialises the coordinator.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ -> AndroidKeyStoreStandIn.install(); base }).around(compose)

    /**
     * waitUntil calls the condition repeatedly and fails after 20 s if it never turns true, so
     * conditions must only read state.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /**
     * Counting fetched nodes never throws while the text is absent, unlike an assertion. With
     * substring = true, a label that merely contains the text also counts.
     */
    private fun untilShown(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun pairedAndUnlocked() {
        pairWithPin()
        unlockToday()
        // The activity started before pairing, so this waits until the screen shows the paired,
        // unlocked layout before any test taps.
        untilShown("Autorizar PC")
    }

    @Test
    fun searchesLinksUnlinksAndLinksInContingency() {
        compose.onNodeWithText("Cédula o nombre del paciente").performTextInput("Carlos")
        compose.onNodeWithText("Buscar").performClick()
        untilShown("Carlos Mendoza Ruiz")
        compose.onNodeWithText("Carlos Mendoza Ruiz").performClick()
        // Picking the search result links that patient, and the allergy line appears only once the
        // linked patient's record has loaded.
        untilShown("Alergias: Penicilina")
        assertEquals("pat_0001", state.linkedPatient?.patientId)

        // Scrolls the button into view first, because it can sit below the visible part of the
        // screen.
        compose.onNodeWithText("Desvincular").performScrollTo().performClick()
        until { state.linkedPatient == null }
        // A cédula with no match offers contingency linking instead of a result. The quoted label
        // repeats the typed digits, and the linked patient's identifier is those same digits.
        compose.onNodeWithText("Cédula o nombre del paciente").performTextInput("0999999999")
        compose.onNodeWithText("Buscar").performClick()
        untilShown("Vincular «0999999999» en contingencia")
        compose.onNodeWithText("Vincular «0999999999» en contingencia").performClick()
        until { state.linkedPatient?.identifier == "0999999999" }
    }

    @Test
    fun recordsPausesAndStopsIntoTheVaultHistoryAndSwitchesTheTranscript() {
        compose.onNodeWithText("Sin paciente").performClick()
        compose.onNodeWithText("Consulta sin paciente").assertExists()
        compose.onNodeWithText("Grabar").performScrollTo().performClick()
        untilShown("Grabando")
        // The key is read right after recording starts; the !! fails the test if no local
        // encounter was opened.
        val key = state.activeLocalEncounterKey!!

        compose.onNodeWithText("Pausar").performScrollTo().performClick()
        untilShown("En pausa")
        compose.onNodeWithText("Reanudar").assertExists()
        compose.onNodeWithText("Detener").performScrollTo().performClick()
        // Stopping must clear both flags and also place the same encounter key in the vault
        // history.
        until { !state.isRecording && !state.isPaused && state.vaultHistory.any { it.localEncounterKey == key } }
        // The history header is numbered by the history's size, e.g. one entry shows "Encuentro #1
        // ·"; the substring match ignores the rest of the label.
        untilShown("Encuentro #${state.vaultHistory.size} ·")

        // Literal and Limpia switch showLiteralTranscripts on and off.
        compose.onNodeWithText("Literal").performScrollTo().performClick()
        until { state.showLiteralTranscripts }
        compose.onNodeWithText("Limpia").performClick()
        until { !state.showLiteralTranscripts }
    }

    @Test
    fun picksTheMicrophoneFromTheBluetoothPill() {
        // The label appears more than once, in the pill and later in the dialog. That is why the
        // first match is clicked here and a filtered match is used further down.
        val phoneMic = "Micrófono del teléfono (Modo Bolsillo)"
        compose.onAllNodesWithText(phoneMic)[0].performClick()
        compose.onNodeWithText("Elige qué micrófono usar en Mandil APP").assertExists()
        // A Bluetooth headset connected as an audio route is listed without the unavailable warning.
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        // The second argument makes the shadow audio manager notify registered device callbacks,
        // so the app sees the headset as newly connected.
        shadowOf(compose.activity.application.getSystemService(AudioManager::class.java)).addInputDevice(headset, true)
        until { state.availableAudioInputs.any { it.selectionKey == "bt_name:robolectric" } }
        untilShown("Micrófono Bluetooth conectado")
        compose.onNodeWithText("No disponible ahora", substring = true).assertDoesNotExist()
        // The combined matcher picks the clickable copy inside the dialog, not the pill behind it.
        compose.onNode(hasText(phoneMic) and hasAnyAncestor(isDialog()) and hasClickAction()).performScrollTo().performClick()
        // Choosing the phone's own microphone stores the key "builtin".
        until { state.preferredAudioInputKey == "builtin" }
        compose.onNodeWithText("Cerrar").performScrollTo().performClick()
        // The dialog counts as closed once its title yields no nodes.
        until { compose.onAllNodesWithText("Elige qué micrófono usar en Mandil APP").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun drawerTakesTheAvatarFromTheCameraAndChangesThePracticeLocation() {
        compose.onNodeWithContentDescription("Perfil médico").performClick()
        compose.onNodeWithText("Consultorio Calle Larga").performScrollTo().performClick()
        // Picking a location sets activeLocationId, and the header then shows the location name
        // and city joined by " · ".
        until { state.doctorProfile?.activeLocationId == "loc_cuenca" }
        untilShown("Consultorio Calle Larga · Cuenca")

        // The permission is granted before the tap, so the tap reaches the camera launch that the
        // next lines read back.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Cámara").performScrollTo().performClick()
        val shadowActivity = shadowOf(compose.activity)
        // The intent the app started for a result is handed back with the result, so it reaches
        // the app's own result handler.
        val cameraIntent = shadowActivity.nextStartedActivityForResult.intent
        // A 32×32 single-colour bitmap in the "data" extra is the shape of a camera thumbnail
        // result.
        val photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        shadowActivity.receiveResult(cameraIntent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // The photo is stored on the profile as a data URL.
        until { state.doctorProfile?.avatarDataUrl.orEmpty().startsWith("data:image") }
        compose.onNodeWithContentDescription("Avatar médico").assertExists()
    }
}
