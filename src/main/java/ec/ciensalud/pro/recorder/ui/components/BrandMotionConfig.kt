/*
 * Bundles two motion groups with defaults: core5 runs RADIAL and ext20 runs RANDOM, each with its
 * own per-effect speed factor.
 */
package ec.ciensalud.pro.recorder.ui.components

/**
 * Through effectiveSpeed, core5's RADIAL resolves to 1.3 and ext20's RANDOM to 2.0.
 */
data class BrandMotionConfig(
    val core5: BrandMotionGroupConfig = BrandMotionGroupConfig(
        effects = setOf(MotionPrimitive.RADIAL),
        speed = 1f,
        effectSpeeds = mapOf(MotionPrimitive.RADIAL to 1.3f)
    ),
    val ext20: BrandMotionGroupConfig = BrandMotionGroupConfig(
        effects = setOf(MotionPrimitive.RANDOM),
        speed = 1f,
        effectSpeeds = mapOf(MotionPrimitive.RANDOM to 2.0f)
    )
)
