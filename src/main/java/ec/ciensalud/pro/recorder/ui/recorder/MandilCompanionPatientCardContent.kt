/*
 * Lays out the companion panel as a column: a consultation-mode bar on top, then one of three
 * bodies chosen from the UI state. The caller owns searchQuery, a mutable text state that this
 * composable both reads and writes. Every action that changes the mode, links a patient or unlinks
 * one clears the query before calling its callback, so an old query does not come back in the
 * field. While a session is active, the mode bar and the patient card are disabled.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState

@Composable
internal fun ColumnScope.MandilCompanionPatientCardContent(
    state: MandilCompanionUiState,
    isActiveSession: Boolean,
    searchQuery: MutableState<String>,
    onSelectConsultationMode: (ConsultationMode) -> Unit,
    darkTheme: Boolean,
    onUnlinkPatient: () -> Unit,
    onSearchPatient: (String) -> Unit,
    onLinkPatient: (PatientSummaryCardData) -> Unit,
    onQuickLinkContingency: (String) -> Unit
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start
) {
    // Mode changes are blocked during an active session. The query is cleared first, so text typed
    // under one mode does not carry over to the next.
    ConsultationModeSegmentedBar(
        selectedMode = state.consultationMode,
        enabled = !isActiveSession,
        onSelectMode = {
            searchQuery.value = ""
            onSelectConsultationMode(it)
        }
    )
    // General consult takes priority even if a patient is still linked. Otherwise a linked patient
    // gets its summary card, and only when there is neither does the search section appear.
    if (state.consultationMode == ConsultationMode.GENERAL_CONSULT) {
        NoPatientDirectCard()
    } else if (state.linkedPatient != null) {
        val lp = state.linkedPatient
        PatientSummaryCardView(lp, !isActiveSession, darkTheme) {
            searchQuery.value = ""
            onUnlinkPatient()
        }
    } else {
        // Search sends the live field text, not lastQuery. Results, recents and the searching flag
        // all come from state, so this section only shows what the service reports.
        PatientSearchAndLinkSection(
            cedulaQuery = searchQuery.value,
            onQueryChange = { searchQuery.value = it },
            isSearching = state.isSearchingPatient,
            lastQuery = state.lastSearchQuery,
            results = state.patientSearchResults,
            recents = state.recentPatients,
            onSearch = { onSearchPatient(searchQuery.value) },
            onLink = { p ->
                searchQuery.value = ""
                onLinkPatient(p)
            },
            onQuickContingencyLink = { raw ->
                searchQuery.value = ""
                onQuickLinkContingency(raw)
            }
        )
    }
}
