/*
 * Captures thirteen values for recorderPodScreenBody71 and replays them on every call, together
 * with two changed integers. The values are seven flags, two texts, two lists of
 * ControlIconAction, an Int callback and a no-argument action.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.runtime.Composer

/** Holds the captured arguments of a recorder screen body and runs it with the given composer. */
class RecorderPodScreenLambda71(
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val text1: String,
    private val text2: String,
    private val items1: List<ControlIconAction>,
    private val items2: List<ControlIconAction>,
    private val flag8: Boolean,
    private val onValue9: (Int) -> Unit,
    private val flag10: Boolean,
    private val flag11: Boolean,
    private val onAction12: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only p1 and p2 change between calls. The lists and callbacks are the same references every
     * time.
     */
    override fun invoke(p1: Composer, p2: Int): Unit {
        // Passes p1 as composer and p2 as force. The named arguments let the body's parameter
        // order differ from this call's.
        recorderPodScreenBody71(
            flag0 = flag0,
            flag1 = flag1,
            flag2 = flag2,
            flag3 = flag3,
            text1 = text1,
            text2 = text2,
            items1 = items1,
            items2 = items2,
            flag8 = flag8,
            onValue9 = onValue9,
            flag10 = flag10,
            flag11 = flag11,
            onAction12 = onAction12,
            changed = changed,
            changed1 = changed1,
            composer = p1,
            force = p2,
        )
    }
}
