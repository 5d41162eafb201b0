/*
 * Derives an effect's speed from a group-wide factor times an optional per-effect factor.
 */
package ec.ciensalud.pro.recorder.ui.components

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class BrandMotionGroupConfig(
    val effects: Set<MotionPrimitive>,
    val speed: Float = 1f,
    val effectSpeeds: Map<MotionPrimitive, Float> = emptyMap()
) {
    fun effectiveSpeed(primitive: MotionPrimitive): Float {
        val global = speed.coerceIn(0.4f, 3f)
        // Missing entries count as 1; speed 5 with local 0.1 clamps to 3 × 0.4 = 1.2.
        val local = effectSpeeds[primitive]?.coerceIn(0.4f, 3f) ?: 1f
        // Both at 0.4 give 0.16, lifted to 0.25.
        return (global * local).coerceAtLeast(0.25f)
    }
}
