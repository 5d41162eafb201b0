/*
 * Stores the arguments of one recorder screen body and replays them into recorderPodScreenBody39
 * whenever it is invoked with a Composer and an Int. Its constructor matches
 * RecorderPodScreenLambda36 and RecorderPodScreenLambda40 field for field, and only the function
 * it calls differs. That list holds forty-seven screen values, from state, labels, text, enabled
 * and palette through the action, value, pair and content callbacks, then five changed and two
 * defaults integers. Every field is a private val set once at construction, so repeated calls
 * always hand the body the same values.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.ui.theme.InstitutionalPalette

/** Holds the captured arguments of a recorder screen body and runs it with the given composer. */
class RecorderPodScreenLambda39(
    private val state: MandilCompanionUiState,
    private val labels: ClinicalUiLabels,
    private val text: String,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val enabled: Boolean,
    private val palette: InstitutionalPalette,
    private val onValue7: (String) -> Unit,
    private val onValue8: (String) -> Unit,
    private val onValue9: (String) -> Unit,
    private val onValue10: (String) -> Unit,
    private val onAction11: () -> Unit,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val onAction14: () -> Unit,
    private val content15: @Composable ColumnScope.() -> Unit,
    private val onValue16: (String) -> Unit,
    private val onAction17: () -> Unit,
    private val content18: @Composable ColumnScope.() -> Unit,
    private val onValue19: (SessionPrivacyProfile) -> Unit,
    private val onAction20: () -> Unit,
    private val onAction21: () -> Unit,
    private val onAction22: () -> Unit,
    private val onValue23: (Long) -> Unit,
    private val onValue24: (Int) -> Unit,
    private val onValue25: (Long) -> Unit,
    private val onValue26: (Int) -> Unit,
    private val onAction27: () -> Unit,
    private val onAction28: () -> Unit,
    private val onAction29: () -> Unit,
    private val onAction30: () -> Unit,
    private val onAction31: () -> Unit,
    private val onValue32: (AudioSource) -> Unit,
    private val onAction33: () -> Unit,
    private val onValue34: (MicSensitivityProfile) -> Unit,
    private val onValue35: (NoiseCancellationProfile) -> Unit,
    private val onAction36: () -> Unit,
    private val onValue37: (String) -> Unit,
    private val onValue38: (String) -> Unit,
    private val onPair39: (String, String) -> Unit,
    private val onValue40: (String) -> Unit,
    private val onValue41: (String) -> Unit,
    private val onValue42: (String) -> Unit,
    private val onAction43: () -> Unit,
    private val onValue44: (String) -> Unit,
    private val onAction45: () -> Unit,
    private val onValue46: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val changed4: Int,
    private val defaults: Int,
    private val defaults1: Int,
) : Function2<Composer, Int, Unit> {
    // As a Function2 this object can be kept and called later, any number of times. Each call
    // supplies only a composer and an Int, and everything else comes from the captured fields. If
    // two calls pass different composers, the body still sees the same state, palette and callback
    // objects both times, because the fields hold references to what the constructor received.
    override fun invoke(p1: Composer, p2: Int): Unit {
        // Named arguments tie each field to the body parameter of the same name, so renaming a
        // parameter of recorderPodScreenBody39 breaks this call until the name is changed here
        // too. The changed and defaults integers are forwarded exactly as captured, with no
        // arithmetic on them here. The composer argument is p1 and force is p2. Whatever the body
        // returns is discarded, because invoke is declared to return Unit.
        recorderPodScreenBody39(
            state = state,
            labels = labels,
            text = text,
            onAction3 = onAction3,
            onAction4 = onAction4,
            enabled = enabled,
            palette = palette,
            onValue7 = onValue7,
            onValue8 = onValue8,
            onValue9 = onValue9,
            onValue10 = onValue10,
            onAction11 = onAction11,
            onAction12 = onAction12,
            onAction13 = onAction13,
            onAction14 = onAction14,
            content15 = content15,
            onValue16 = onValue16,
            onAction17 = onAction17,
            content18 = content18,
            onValue19 = onValue19,
            onAction20 = onAction20,
            onAction21 = onAction21,
            onAction22 = onAction22,
            onValue23 = onValue23,
            onValue24 = onValue24,
            onValue25 = onValue25,
            onValue26 = onValue26,
            onAction27 = onAction27,
            onAction28 = onAction28,
            onAction29 = onAction29,
            onAction30 = onAction30,
            onAction31 = onAction31,
            onValue32 = onValue32,
            onAction33 = onAction33,
            onValue34 = onValue34,
            onValue35 = onValue35,
            onAction36 = onAction36,
            onValue37 = onValue37,
            onValue38 = onValue38,
            onPair39 = onPair39,
            onValue40 = onValue40,
            onValue41 = onValue41,
            onValue42 = onValue42,
            onAction43 = onAction43,
            onValue44 = onValue44,
            onAction45 = onAction45,
            onValue46 = onValue46,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            changed3 = changed3,
            changed4 = changed4,
            defaults = defaults,
            defaults1 = defaults1,
            composer = p1,
            force = p2,
        )
    }
}
