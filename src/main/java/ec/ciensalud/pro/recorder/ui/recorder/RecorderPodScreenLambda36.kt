/*
 * Captures a fixed set of screen arguments once and replays them into recorderPodScreenBody36 each
 * time it is called with a Composer and an Int. The constructor takes forty-seven screen values,
 * followed by five changed integers and two defaults integers. The values run from the companion
 * UI state, labels, text, enabled flag and palette through a long run of action, value, pair and
 * content callbacks. All of them are private vals, so nothing can alter them after construction
 * and every invocation forwards identical arguments. Only the two invoke parameters vary between
 * calls, arriving in the body as composer and force.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.ui.theme.InstitutionalPalette

/** Holds the captured arguments of a recorder screen body and runs it with the given composer. */
class RecorderPodScreenLambda36(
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
    // Implementing Function2 lets an instance be stored or passed wherever a (Composer, Int) ->
    // Unit is expected, and called like a plain function. Calling it twice with different
    // composers runs the body twice with the same captured state, labels and callbacks. The
    // callbacks are the very function objects handed to the constructor, held by reference rather
    // than rebuilt.
    override fun invoke(p1: Composer, p2: Int): Unit {
        // Every argument is passed by name, so the order here need not follow the body's parameter
        // order. Each name must still match a parameter of recorderPodScreenBody36, and a required
        // parameter added there needs a matching constructor field and argument here. The integers
        // changed through changed4, defaults and defaults1 pass through untouched, p1 becomes
        // composer and p2 becomes force. Any result of the body is dropped, since invoke returns
        // Unit.
        recorderPodScreenBody36(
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
