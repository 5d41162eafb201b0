/*
 * Profile drawer of the recorder screen: the doctor's avatar with its gallery and camera buttons
 * (MainActivity's launchers), the credential badges, the practice location in use with the choice
 * among the profile's locations, the institutional palette of the UI preferences, and a profile
 * re-sync.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.MainActivity
import ec.ciensalud.pro.recorder.profile.UiPreferencesContract
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import ec.ciensalud.pro.recorder.ui.components.DoctorAvatarCircle
import ec.ciensalud.pro.recorder.ui.components.InstitutionalPaletteRow
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.ui.profile.DoctorProfileBadges
import ec.ciensalud.pro.recorder.ui.theme.InstitutionalPalette

/**
 * The opt-in is required because FlowRow is marked experimental. The drawer only reads the state
 * and the activity; every write goes through a MandilRuntimeCoordinator call or one of the
 * activity's launchers, so the drawer changes only when a new state arrives.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfileDrawerContent(activity: MainActivity, state: MandilCompanionUiState) {
    // Coordinator calls below receive the application context rather than the activity itself.
    val appCtx = activity.applicationContext
    // doctorProfile may be null, and every use below copes with that: the headline falls back to
    // "Profesional Médico", the specialty line to an empty string, the location line is skipped
    // and the location list is empty.
    val profile = state.doctorProfile
    ModalDrawerSheet {
        // verticalScroll lets the sheet scroll when the badges and a long list of locations do not
        // fit the drawer's height.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(ClinicalUiLabels().profileHeading, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DoctorAvatarCircle(summary = profile, size = 68.dp, textSize = 22.sp)
                Column {
                    Text(profile?.formattedHeadline() ?: "Profesional Médico", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(profile?.formattedSpecialtyLine().orEmpty(), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Gallery opens the system photo picker limited to images through the activity's
                // own launcher, so the chosen image is handled in MainActivity's result callback
                // and not here.
                OutlinedButton(onClick = {
                    activity.pickAvatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("Galería") }
                OutlinedButton(onClick = { activity.launchAvatarCameraSafe() }) { Text("Cámara") }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                DoctorProfileBadges(profile)
            }
            HorizontalDivider()
            Text("Lugar de atención", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The active-location line is shown only when it is not blank.
            profile?.formattedActiveLocationLine()?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each location gets one select lambda that both the whole row and its radio button
            // call, so a tap anywhere on the row selects that location. The radio is checked by
            // comparing with profile.activeLocationId, so it moves only after the coordinator's
            // change reaches the state. If no id matches, no radio is checked.
            profile?.practiceLocations.orEmpty().forEach { location ->
                val select = { MandilRuntimeCoordinator.selectActivePracticeLocation(appCtx, location.locationId) }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = select),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = location.locationId == profile?.activeLocationId, onClick = select)
                    Text(location.displayTitle(), fontSize = 14.sp)
                }
            }
            HorizontalDivider()
            Text("Paleta institucional", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The palette is kept under its own key of the opaque ui_preferences object.
            val paletteKey = "institutional_palette"
            // The palette is found by an exact, case-sensitive match of the stored string against
            // the enum names. A missing key or an unknown name matches nothing and falls back to
            // EMERALD. For example, a stored "emerald" would not match EMERALD.
            val selectedPalette = InstitutionalPalette.entries.firstOrNull { it.name == state.uiPreferences.toJson().optString(paletteKey) }
                ?: InstitutionalPalette.EMERALD
            InstitutionalPaletteRow(
                selectedPalette = selectedPalette,
                onSelectPalette = { palette ->
                    MandilRuntimeCoordinator.updateUiPreferences(appCtx) {
                        // The update writes the chosen palette's name under the key into the JSON
                        // produced by toJson and parses the result back, so the other keys in that
                        // JSON are carried over unchanged.
                        UiPreferencesContract.fromJson(it.toJson().put(paletteKey, palette.name))
                    }
                },
            )
            // This shows the label of the resolved palette, so with the EMERALD fallback it shows
            // EMERALD's label even though nothing is stored.
            Text(selectedPalette.labelEs, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            HorizontalDivider()
            // The button label switches to the in-progress text while doctorProfileLoading is
            // true; the sync itself is started by the coordinator.
            TextButton(onClick = { MandilRuntimeCoordinator.syncDoctorProfileNow(appCtx) }) {
                Text(if (state.doctorProfileLoading) "Sincronizando perfil..." else "Sincronizar perfil")
            }
        }
    }
}
