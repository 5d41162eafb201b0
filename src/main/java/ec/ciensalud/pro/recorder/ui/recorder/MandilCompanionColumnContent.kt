/*
 * Lays out the companion's main recorder screen as one scrolling column: a header card, an
 * optional status banner, a patient card, a recorder card, a live transcript card and the
 * encounter vault section. Each child gets its slice of the shared MandilCompanionUiState plus the
 * callbacks that go with it. Three MutableState holders (the QR dialog flag, the Bluetooth mic
 * dialog flag and the expanded encounter key) come from the caller, so writes made here are seen
 * outside this column. The search query is also passed in as a MutableState.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All values are fixed when the instance is built and are only read inside invoke. The
 * MutableState parameters are the only way this column writes back to its caller.
 */
internal class MandilCompanionColumnContent(
    private val state: MandilCompanionUiState,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val context: Context,
    private val showAuthorizePcQrDialog: MutableState<Boolean>,
    private val authorizeQrCameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onRefreshHardware: () -> Unit,
    private val isRecording: Boolean,
    private val isPaused: Boolean,
    private val onToggleLiteralTranscriptMode: (Boolean) -> Unit,
    private val onSendToAssistant: () -> Unit,
    private val expandedEncounterKey: MutableState<String?>,
    private val onPlayOrStopMaster: (String) -> Unit,
    private val onManualSyncOutbox: () -> Unit,
    private val onLoadVaultTranscripts: (String) -> List<LocalTranscriptEntry>,
    private val showBluetoothMicDialog: MutableState<Boolean>,
    private val isActiveSession: Boolean,
    private val searchQuery: MutableState<String>,
    private val onSelectConsultationMode: (ConsultationMode) -> Unit,
    private val darkTheme: Boolean,
    private val onUnlinkPatient: () -> Unit,
    private val onSearchPatient: (String) -> Unit,
    private val onLinkPatient: (PatientSummaryCardData) -> Unit,
    private val onQuickLinkContingency: (String) -> Unit,
    private val canStartRecording: Boolean,
    private val onTogglePocketMode: (Boolean) -> Unit,
    private val onRequestBatteryExemption: () -> Unit,
    private val onStartOrResume: () -> Unit,
    private val onMarkPhysicalExam: () -> Unit,
    private val onPause: () -> Unit,
    private val onFinalize: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // safeDrawingPadding comes before verticalScroll, so system insets stay outside the
        // scrolling area. The padding after it applies inside the scrolled content, so it scrolls
        // along with the cards.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // drawerState.open() suspends, so it has to run in the supplied scope. Keying remember
            // on scope and drawerState keeps the same lambda across recompositions until one of
            // them changes.
            val onOpenDrawer: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.open() } } }
            // Hands the context, the camera launcher and the dialog flag to
            // openAuthorizePcQrScanner. The lambda is rebuilt only when one of those three
            // changes.
            val onAuthorizePcQr: () -> Unit = remember(context, showAuthorizePcQrDialog, authorizeQrCameraLauncher) { { openAuthorizePcQrScanner(context, authorizeQrCameraLauncher, showAuthorizePcQrDialog) } }
            // Hardware is refreshed before the dialog flag is set, so the refresh call always
            // comes before the dialog opens.
            val onShowBluetoothMic: () -> Unit = remember(onRefreshHardware) { { onRefreshHardware(); showBluetoothMicDialog.value = true } }
            TopInstitutionalHeaderCard(state = state, onOpenDrawer = onOpenDrawer, onAuthorizePcQr = onAuthorizePcQr, onShowBluetoothMic = onShowBluetoothMic)
            // The banner surface appears only when statusBannerEs is non-null. When it is null,
            // nothing takes its slot and no extra 14 dp gap is added.
            state.statusBannerEs?.let { banner ->
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primaryContainer, border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f))) { Text(text = banner, modifier = Modifier.padding(12.dp)) }
            }
            // Arguments are positional, so they must keep the exact parameter order of
            // MandilCompanionPatientCardContent. The patient card sits at 2 dp elevation, one step
            // below the recorder card.
            ElevatedCard(shape = RoundedCornerShape(22.dp), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)) { MandilCompanionPatientCardContent(state, isActiveSession, searchQuery, onSelectConsultationMode, darkTheme, onUnlinkPatient, onSearchPatient, onLinkPatient, onQuickLinkContingency) }
            // Also positional: reordering the Boolean flags here would compile but swap their
            // meaning.
            ElevatedCard(shape = RoundedCornerShape(24.dp), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 3.dp)) { MandilCompanionRecorderCardContent(isRecording, isPaused, canStartRecording, state, isActiveSession, onTogglePocketMode, onRequestBatteryExemption, onStartOrResume, onMarkPhysicalExam, onPause, onFinalize) }
            // canSendToAssistant is true only once lastCompletedEncounterKey is non-null, and
            // hasLinkedWorkstation mirrors isPaired.
            LiveClinicalTranscriptCard(isRecording = isRecording, isPaused = isPaused, isVoiceDictating = state.isVoiceSpeaking, isPhysicalExamActive = state.isPhysicalExamActive, livePartialTranscript = state.livePartialTranscript, liveAsrStatusLabel = state.liveAsrStatusLabel, activeTranscripts = state.activeTranscripts, consolidatedTranscripts = state.consolidatedTranscripts, showLiteralTranscripts = state.showLiteralTranscripts, onToggleLiteralTranscriptMode = onToggleLiteralTranscriptMode, hasLinkedWorkstation = state.isPaired, canSendToAssistant = state.lastCompletedEncounterKey != null, onSendToAssistant = onSendToAssistant)
            val vaultHistory: List<VaultEncounterManifest> = state.vaultHistory
            val linked = state.isPaired
            val playingKey = state.playingEncounterKey
            // Reading expandedEncounterKey.value during composition makes this column recompose
            // whenever the expanded encounter changes.
            val expandedKey = expandedEncounterKey.value
            // Tapping the already expanded encounter collapses it.
            val onToggleEncounter: (String) -> Unit = remember(expandedEncounterKey) { { key: String -> expandedEncounterKey.value = if (expandedEncounterKey.value != key) key else null } }
            // For example, with "A" expanded, tapping "B" sets the key to "B" and tapping "A" sets
            // it to null.
            PatientEncounterVaultSection(vaultHistory, linked, playingKey, expandedKey, onToggleEncounter, onPlayOrStopMaster, onManualSyncOutbox, onLoadVaultTranscripts)
            // Arrangement.spacedBy adds its 14 dp before this spacer, so the vault section ends up
            // with 34 dp below it, plus the column's 12 dp bottom padding.
            Spacer(Modifier.height(20.dp))
        }
    }
}
