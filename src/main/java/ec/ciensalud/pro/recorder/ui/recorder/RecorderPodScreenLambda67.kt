/*
 * Captures the arguments for recorderPodScreenBody67 and forwards them unchanged on every call: a
 * list of AudioQualityHistoryPoint items, five flags, a ratio, an index and count, a
 * PocketMicSource, a label and two changed integers.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.runtime.Composer

import ec.ciensalud.pro.recorder.audio.PocketMicSource

/** Holds the captured arguments of a recorder screen body and runs it with the given composer. */
class RecorderPodScreenLambda67(
    private val items: List<AudioQualityHistoryPoint>,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val ratio: Double,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val index: Int,
    private val count: Int,
    private val source: PocketMicSource,
    private val label: String,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Each call differs only in the composer and the Int it receives, while the captured private
     * vals stay fixed.
     */
    override fun invoke(p1: Composer, p2: Int): Unit {
        // Named arguments map each field to the body, with p1 passed as composer and p2 as force.
        // Index and count are forwarded here without any range check.
        recorderPodScreenBody67(
            items = items,
            flag1 = flag1,
            flag2 = flag2,
            flag3 = flag3,
            ratio = ratio,
            flag5 = flag5,
            flag6 = flag6,
            index = index,
            count = count,
            source = source,
            label = label,
            changed = changed,
            changed1 = changed1,
            composer = p1,
            force = p2,
        )
    }
}
