/*
 * Draws an animated brand emblem on a Compose Canvas and builds the wordmarks, badges, header
 * cards, palette selector and doctor avatar that use it. The emblem scales two fixed square tables
 * from a 400-unit space to its canvas and gives each square a phase once. On every frame it calls
 * drawAnimatedSquare per square. That function picks a branch by side length and asks evalWave for
 * a 0..1 level per configured motion primitive, and the level drives size, opacity, tint,
 * horizontal drift and an outline glow. The remaining composables nest the emblem, text and seals
 * using Material theme colours or per-palette colour tables.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.profile.DoctorAvatarCodec
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.ui.theme.InstitutionalPalette
import ec.ciensalud.pro.recorder.ui.theme.BrandWordmarkFontFamily
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Emblema CienSalud dibujado en Compose: 7 rectángulos de núcleo y 18 parches de aro sobre un
 * viewBox de 400, animados por un reloj continuo leído en cada fotograma desde el Canvas.
 */

const val BRAND_SPEED_MAX = 3.0f
const val BRAND_SPEED_MIN = 0.4f

/**
 * Idle motion. The core group runs a RADIAL wave with a map factor of 1.3, and the halo runs a
 * RANDOM wave with 2.0. evalWave multiplies the clock by effectiveSpeed(p), so these figures set
 * how fast each group cycles.
 */
val DEFAULT_LOGO_MOTION: BrandMotionConfig = BrandMotionConfig(
    core5 = BrandMotionGroupConfig(setOf(MotionPrimitive.RADIAL), 1.0f, mapOf(MotionPrimitive.RADIAL to 1.3f)),
    ext20 = BrandMotionGroupConfig(setOf(MotionPrimitive.RANDOM), 1.0f, mapOf(MotionPrimitive.RANDOM to 2.0f)),
)

/**
 * Waiting motion puts both groups on RADIAL with larger factors (2.0 and 2.5). RADIAL lead grows
 * with distance from the centre, so each wave starts at the middle and reaches outer squares
 * later, which reads as an outward ripple.
 */
val DEFAULT_WAIT_MOTION: BrandMotionConfig = BrandMotionConfig(
    core5 = BrandMotionGroupConfig(setOf(MotionPrimitive.RADIAL), 1.0f, mapOf(MotionPrimitive.RADIAL to 2.0f)),
    ext20 = BrandMotionGroupConfig(setOf(MotionPrimitive.RADIAL), 1.0f, mapOf(MotionPrimitive.RADIAL to 2.5f)),
)

/** Valor por defecto del movimiento de marca. */
val DEFAULT_BRAND_MOTION: BrandMotionConfig = DEFAULT_LOGO_MOTION

/** Rectángulos del núcleo (x, y, lado) en el viewBox de 400. */
private val CIENSALUD_CORE_RECTS: Array<IntArray> = arrayOf(
    intArrayOf(177, 77, 49),
    intArrayOf(128, 126, 49),
    intArrayOf(226, 126, 25),
    intArrayOf(79, 175, 49),
    intArrayOf(128, 224, 49),
    intArrayOf(226, 248, 25),
    intArrayOf(177, 273, 49),
)

/** Parches del aro (x, y, lado), misma escala. */
private val CIENSALUD_HALO_RECTS: Array<IntArray> = arrayOf(
    intArrayOf(195, 12, 12), intArrayOf(141, 41, 24), intArrayOf(226, 53, 24), intArrayOf(311, 71, 12),
    intArrayOf(79, 77, 12), intArrayOf(275, 90, 18), intArrayOf(104, 102, 24), intArrayOf(352, 121, 10),
    intArrayOf(37, 139, 18), intArrayOf(37, 243, 18), intArrayOf(352, 268, 10), intArrayOf(104, 273, 24),
    intArrayOf(275, 289, 18), intArrayOf(79, 310, 12), intArrayOf(311, 316, 12), intArrayOf(226, 322, 24),
    intArrayOf(141, 335, 24), intArrayOf(195, 375, 12),
)

/**
 * Clamps t to 0..1 and returns 1-(1-x)^3, which rises fast and flattens near 1. For example, t=0.5
 * gives 1-0.125=0.875. Inputs outside the range stay pinned at 0 or 1, so wave segments never
 * overshoot.
 */
private fun easeOutQuinticLike(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    return 1f - (1f - x) * (1f - x) * (1f - x)
}

/**
 * Each frame, draws the 7 core squares first and then the 18 halo squares, so halo squares paint
 * over the core where they overlap. The clock is passed as a State and read only inside drawing,
 * so frames rerun the draw phase without recomposing.
 */
@Composable
fun CiensaludBrandEmblem(
    size: Dp = 42.dp,
    onDark: Boolean = false,
    palette: InstitutionalPalette = InstitutionalPalette.EMERALD,
    /** Sin efectos: rectángulos estáticos. */
    effects: Boolean = true,
    /** No altera el dibujo. */
    pulse: Boolean = false,
    /** Usa el movimiento de espera por defecto. */
    waiting: Boolean = false,
    /** Velocidad y primitivas por grupo (núcleo y aro). */
    motion: BrandMotionConfig = if (waiting) DEFAULT_WAIT_MOTION else DEFAULT_LOGO_MOTION,
) {
    // Fill colour for core-table squares, chosen by palette and by whether the emblem sits on a
    // dark background.
    val inkSoft = when (palette) {
        InstitutionalPalette.EMERALD -> if (onDark) Color(0xFF2E9461) else Color(0xFF34A870)
        InstitutionalPalette.AMETHYST -> if (onDark) Color(0xFF8B5CF6) else Color(0xFF8B63BA)
        InstitutionalPalette.SAPPHIRE -> if (onDark) Color(0xFF3B82F6) else Color(0xFF2E82CC)
        InstitutionalPalette.OBSIDIAN -> if (onDark) Color(0xFFEA580C) else Color(0xFFEA6C24)
    }
    // Fill colour for halo squares. drawAnimatedSquare also uses it as conversionColor for the
    // glow outline.
    val inkSweep = when (palette) {
        InstitutionalPalette.EMERALD -> if (onDark) Color(0xFF6EE7B7) else Color(0xFF196844)
        InstitutionalPalette.AMETHYST -> if (onDark) Color(0xFFD8B4FE) else Color(0xFF533678)
        InstitutionalPalette.SAPPHIRE -> if (onDark) Color(0xFF93C5FD) else Color(0xFF164C7E)
        InstitutionalPalette.OBSIDIAN -> if (onDark) Color(0xFFFDBA74) else Color(0xFFAD4610)
    }
    // Passed as baseColor. Animated squares blend their fill toward it as their level rises, and
    // it is white on dark backgrounds.
    val inkDark = if (onDark) Color.White else MaterialTheme.colorScheme.primary
    // Fase de cada rectángulo: permutación fija (semilla constante) normalizada a 0..1.
    val phases = remember {
        // n is 25 (7 core plus 18 halo), so core square i uses phases[i] and halo square i uses
        // phases[7+i].
        val n = CIENSALUD_CORE_RECTS.size + CIENSALUD_HALO_RECTS.size
        val order = IntArray(n) { it }
        // A constant seed produces the same shuffle on every composition and launch. remember
        // keeps the array across recompositions.
        val random = Random(20261113)
        // Fisher–Yates swap from the end down, so every index 0..n-1 lands in exactly one slot.
        for (i in n - 1 downTo 1) { val j = random.nextInt(i + 1); val t = order[i]; order[i] = order[j]; order[j] = t }
        // Dividing by n-1 = 24 gives each square a distinct phase from 0, 1/24, ..., 1.
        // coerceAtLeast(1) avoids dividing by zero if the tables held one square.
        FloatArray(n) { order[it].toFloat() / (n - 1).coerceAtLeast(1) }
    }
    // Reloj global en segundos.
    val ePulse =
        rememberInfiniteTransition(label = "CiensaludEmblemSpark").animateFloat(
            0f,
            3600f,
            infiniteRepeatable(tween(3_600_000, easing = LinearEasing), RepeatMode.Restart),
            label = "CiensaludEmblemElapsedSec",
        )
    // The clock above animates linearly from 0 to 3600 over 3,600,000 ms, so its value is elapsed
    // seconds. It restarts at 0 after an hour.
    Canvas(modifier = Modifier.size(size)) {
        // Scale factors from the 400-unit space to pixels. For example, on a 126 px canvas
        // u=0.315, so a 49-unit core square is about 15.4 px wide.
        val u = this.size.width / 400f
        val v = this.size.height / 400f
        val coreCount = CIENSALUD_CORE_RECTS.size
        for (i in 0 until coreCount) {
            val r = CIENSALUD_CORE_RECTS[i]
            // Core-table squares use a corner radius of 4 units and the soft ink. Halo squares
            // below use 3 units and the sweep ink.
            drawAnimatedSquare(u, v, effects, motion, inkDark, inkSweep, ePulse, r[0], r[1], r[2], inkSoft, 4f, phases[i])
        }
        for (i in CIENSALUD_HALO_RECTS.indices) {
            val r = CIENSALUD_HALO_RECTS[i]
            drawAnimatedSquare(u, v, effects, motion, inkDark, inkSweep, ePulse, r[0], r[1], r[2], inkSweep, 3f, phases[coreCount + i])
        }
    }
}

/**
 * Onda 0..1 de una primitiva de movimiento según el reloj global (segundos).
 */
private fun evalWave(clock: State<Float>, prim: MotionPrimitive, speedK: Float, cx: Float, dr: Float, ang01: Float, finePhase: Float): Float {
    // Cycle length in seconds at speed 1. Only RANDOM varies by square: its period runs from 4.3 s
    // (phase 0) to 6.5 s (phase 1), so halo squares drift out of step with each other over time.
    val period = when (prim) {
        MotionPrimitive.ANCHOR -> 5.6f
        MotionPrimitive.BEAT -> 4.6f
        MotionPrimitive.RANDOM -> 2.2f * finePhase + 4.3f
        MotionPrimitive.BREEZE -> 4.8f
        MotionPrimitive.RADIAL -> 4.9f
        MotionPrimitive.ORBIT -> 5.4f
    }
    // Offset subtracted from the cycle position, as a fraction of a cycle. ANCHOR and RANDOM use
    // the square's fixed phase. BEAT and RADIAL use distance, BREEZE uses horizontal position, and
    // ORBIT uses angle, so one full turn around the centre spans one whole cycle.
    val lead = when (prim) {
        MotionPrimitive.ANCHOR -> finePhase * 0.35f
        MotionPrimitive.BEAT -> dr * 0.08f
        MotionPrimitive.RANDOM -> finePhase * 0.92f
        MotionPrimitive.BREEZE -> cx * 0.44f
        MotionPrimitive.RADIAL -> dr * 0.46f
        MotionPrimitive.ORBIT -> ang01
    }
    // Kotlin's % keeps the sign of the dividend, so the +1 and second % fold negative values into
    // [0,1). For example, with clock 0 and lead 0.46, -0.46 % 1 = -0.46, then +1 gives 0.54, then
    // % 1 gives 0.54.
    val t = ((clock.value * speedK / period - lead) % 1f + 1f) % 1f
    return when (prim) {
        // A double bump over the cycle. It rises to 0.88 by t=0.18, dips to 0.38 by 0.29, climbs
        // to 1.0 by 0.42, falls to 0 by 0.74, then rests at 0 for the remaining quarter.
        MotionPrimitive.BEAT -> when {
            t < 0.18f -> easeOutQuinticLike(t / 0.18f) * 0.88f
            t < 0.29f -> 0.88f - easeOutQuinticLike((t - 0.18f) / 0.11f) * 0.50f
            t < 0.42f -> 0.38f + easeOutQuinticLike((t - 0.29f) / 0.13f) * 0.62f
            t < 0.74f -> 1f - easeOutQuinticLike((t - 0.42f) / 0.32f)
            else -> 0f
        }
        else -> when {
            // Every other primitive uses one bump: it rises from 0 to 1 over the first 34% of the
            // cycle, returns to 0 by 72%, and stays dark for the last 28%.
            t < 0.34f -> easeOutQuinticLike(t / 0.34f)
            t < 0.72f -> 1f - easeOutQuinticLike((t - 0.34f) / 0.38f)
            else -> 0f
        }
    }
}

/**
 * cx and cy are the top-left corner in the 400-unit space and cell is the side length. color is
 * the square's own fill, and baseColor is the colour it tints toward as the level rises.
 */
private fun DrawScope.drawAnimatedSquare(
    u: Float,
    v: Float,
    effects: Boolean,
    config: BrandMotionConfig,
    baseColor: Color,
    conversionColor: Color,
    clock: State<Float>,
    cx: Int,
    cy: Int,
    cell: Int,
    color: Color,
    corner: Float,
    finePhase: Float,
) {
    val w = cell * u
    val h = cell * v
    // Centre in 400 units. For example, core square (177, 77, 49) has its centre at (201.5,
    // 101.5). Growth is applied around this point.
    val cxOf = cx + cell * 0.5f
    val topCyOf = cy + cell * 0.5f
    val centerXScaled = cxOf * u
    val centerYScaled = topCyOf * v
    // With effects off, the square is drawn at its table position in its given colour, with no
    // scaling, drift or glow.
    if (!effects) {
        drawRoundRect(color, Offset(cx * u, cy * v), Size(w, h), CornerRadius(corner * u, corner * v))
        return
    }
    // Núcleo (lado 49): escala y tono suaves según el nivel de las primitivas.
    if (cell == 49) {
        // The branch is chosen only by side length. The two 25-unit squares of the core table fall
        // through to the halo branch below, using ext20 motion while keeping the core colour and
        // corner the caller passed.
        val cfgL = config.core5
        // An empty primitive set falls back to BREEZE, so prims.size is at least 1 in the average
        // below.
        val prims = cfgL.effects.ifEmpty { setOf(MotionPrimitive.BREEZE) }
        // Uses the top-left x: 79 maps to 0, 128 to 0.5 and 177 to 1, across the three core
        // columns.
        val across = ((cx - 79f) / 98f).coerceIn(0f, 1f)
        val rawDx = cxOf - 145f
        val rawDy = topCyOf - 199f
        // Distance from (145, 199), normalised by 135. For square (177, 77), dx=56.5 and dy=-97.5,
        // so the distance is about 112.7, giving dr ≈ 0.83.
        val dr = (hypot(rawDx, rawDy) / 135f).coerceIn(0f, 1f)
        // atan2 returns -π..π, and shifting by π then dividing by 2π maps it to 0..1 around the
        // centre.
        val ang01 = ((atan2(rawDy, rawDx) + PI.toFloat()) / (2f * PI.toFloat())).coerceIn(0f, 1f)
        var mix = 0f
        var drift = 0f
        // Only BREEZE adds drift: up to 1.8 units to the right at its peak, scaled to pixels by u.
        for (p in prims) {
            val m = evalWave(clock, p, cfgL.effectiveSpeed(p), across, dr, ang01, finePhase)
            mix += m
            if (p == MotionPrimitive.BREEZE) drift += 1.8f * u * m
        }
        // The core level is the plain average of the primitive waves, clamped to 0..1.
        val level = (mix / prims.size.coerceAtLeast(1)).coerceIn(0f, 1f)
        // Core squares never fade below 87% opacity. At level 0 they draw at 0.99 size and grow to
        // about 1.032 at level 1.
        val alpha = (0.13f * level + 0.87f).coerceIn(0.87f, 1f)
        val bloom = 0.042f * level + 0.99f
        // Blends up to 42% toward baseColor at full level.
        val coreTint = lerp(color, baseColor, (level * 0.42f).coerceIn(0f, 0.55f))
        val bw = w * bloom
        val bh = h * bloom
        // The rectangle is re-centred on the scaled centre plus drift, so growth is symmetric and
        // drift moves it only horizontally. Corner radii scale with bloom to keep the shape.
        drawRoundRect(
            coreTint.copy(alpha = alpha),
            Offset(centerXScaled + drift - bw * 0.5f, centerYScaled - bh * 0.5f),
            Size(bw, bh),
            CornerRadius(corner * u * bloom, corner * v * bloom),
        )
        return
    }
    // Aro: nivel mezcla pico y media; con nivel suficiente se añade un contorno luminoso.
    val cfgE = config.ext20
    val prims = cfgE.effects.ifEmpty { setOf(MotionPrimitive.RANDOM) }
    // Unlike the core branch, this uses the centre x: (37+9)/325 for the leftmost halo patch gives
    // about 0.14.
    val across = ((cxOf - 37f) / 325f).coerceIn(0f, 1f)
    val rawDx = cxOf - 165f
    val rawDy = topCyOf - 200f
    // Distance from (165, 200) over 205. For patch (195, 12, 12), the centre is (201, 18), so
    // dx=36 and dy=-182. The distance is about 185.5, giving dr ≈ 0.905.
    val dr = (hypot(rawDx, rawDy) / 205f).coerceIn(0f, 1f)
    val ang01 = ((atan2(rawDy, rawDx) + PI.toFloat()) / (2f * PI.toFloat())).coerceIn(0f, 1f)
    var mix = 0f
    var peak = 0f
    var drift = 0f
    // Tracks both the sum and the highest single wave, so one strong primitive can light a patch
    // even when the others are dark.
    for (p in prims) {
        val m = evalWave(clock, p, cfgE.effectiveSpeed(p), across, dr, ang01, finePhase)
        mix += m
        if (m > peak) peak = m
        if (p == MotionPrimitive.BREEZE) drift += 2.4f * u * m
    }
    // The level weights the peak at 65% and the mean at 35%. With one primitive both equal m. With
    // waves 1.0 and 0.2, the result is 0.65 + 0.6*0.35 = 0.86.
    val level = (peak * 0.65f + (mix / prims.size.coerceAtLeast(1)).coerceIn(0f, 1f) * 0.35f).coerceIn(0f, 1f)
    // Halo patches range from 26% to full opacity and from 0.93 to 1.09 size. They tint up to 78%
    // toward baseColor, so resting patches look faint and small.
    val alpha = (0.74f * level + 0.26f).coerceIn(0.26f, 1f)
    val bloom = 0.16f * level + 0.93f
    val tint = lerp(color, baseColor, (0.78f * level).coerceIn(0f, 0.86f))
    val glow = level * 0.8f
    val bw = w * bloom
    val bh = h * bloom
    val topLeft = Offset(centerXScaled + drift - bw * 0.5f, centerYScaled - bh * 0.5f)
    val radius = CornerRadius(corner * u * bloom, corner * v * bloom)
    // The outline appears only once level passes 0.025. At level 1, glow is 0.8, the stroke is 6.8
    // units wide and its alpha is 0.8*0.34 = 0.272.
    if (glow > 0.02f) {
        drawRoundRect(
            conversionColor.copy(alpha = (glow * 0.34f * alpha).coerceIn(0f, 1f)),
            topLeft,
            Size(bw, bh),
            radius,
            style = Stroke(width = 8.5f * u * glow),
        )
    }
    // The fill is drawn after the outline, so it covers the inner half of the stroke, which is
    // centred on the edge. Only the outer half shows as a glow.
    drawRoundRect(tint.copy(alpha = alpha.coerceIn(0f, 1f)), topLeft, Size(bw, bh), radius)
}

/**
 * Sello «PRO» que acompaña al wordmark. El color sale del primario del tema.
 */
@Composable
fun CiensaludProSeal(
    darkTheme: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Dark theme uses translucent primary for the gradient and border. Light theme runs from
    // near-opaque white to primaryContainer.
    val ink = MaterialTheme.colorScheme
    val base = ink.primary
    val top = if (darkTheme) base.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.96f)
    val tint = if (darkTheme) base.copy(alpha = 0.08f) else ink.primaryContainer.copy(alpha = 0.78f)
    val border = if (darkTheme) base.copy(alpha = 0.38f) else base.copy(alpha = 0.3f)
    val text = ink.onPrimaryContainer
    val shape = RoundedCornerShape(if (compact) 5.dp else 4.dp)
    // The compact seal is taller (19 dp versus 15.5 dp) and has larger text below, so compact does
    // not mean smaller.
    val sky = if (compact) 19.dp else 15.5.dp
    Box(
        modifier = modifier
            .height(sky)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(top, tint)))
            .border(0.85.dp, border, shape)
            .padding(horizontal = if (compact) 5.5.dp else 4.5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Font padding is off and lineHeight equals fontSize, so the glyphs fit the fixed seal
        // height without extra vertical space.
        Text(
            text = "PRO",
            style = TextStyle(
                color = text,
                fontSize = if (compact) 9.sp else 7.8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = BrandWordmarkFontFamily,
                letterSpacing = if (compact) 1.4.sp else 1.15.sp,
                lineHeight = if (compact) 9.sp else 7.8.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * Wordmark «Ciensalud» con el sello PRO y un subtítulo opcional.
 */
@Composable
fun CiensaludWordmarkBlock(
    darkTheme: Boolean,
    size: TextUnit = 21.sp,
    compact: Boolean = false,
    subtitle: String? = null,
) {
    // The wordmark row sits on top, with the optional subtitle 1 dp below, both aligned to the
    // start edge.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 5.dp),
        ) {
            val textColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.93f)
            // The first span inherits the onSurface colour from the TextStyle below. The second is
            // lighter in weight and drawn at 93% alpha, and each span has its own negative letter
            // spacing.
            val ciensaludWordmark = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, fontFamily = BrandWordmarkFontFamily, letterSpacing = (-0.6).sp)) {
                    append("Cien")
                }
                withStyle(SpanStyle(color = textColor, fontWeight = FontWeight.Light, fontFamily = BrandWordmarkFontFamily, letterSpacing = (-0.34).sp)) {
                    append("salud")
                }
            }
            // lineHeight equal to size and no font padding keep the row as tall as the text, so
            // the seal centres against the glyphs.
            Text(ciensaludWordmark, style = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = size,
                fontFamily = BrandWordmarkFontFamily,
                lineHeight = size,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ))
            // A 0.5 dp downward offset moves the seal off the row's computed vertical centre.
            CiensaludProSeal(darkTheme = darkTheme, compact = compact, modifier = Modifier.offset(y = 0.5.dp))
        }
        // The subtitle is shown only when it is non-null and has non-whitespace text.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/** Caja oscura con el emblema, usada junto a la marca Mandil. */
@Composable
fun MandilCompanionEmblemBox(
    boxSize: Dp = 40.dp,
    emblemSize: Dp = 28.dp,
    cornerRadius: Dp = 9.dp,
    effects: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The box always has a dark gradient, so the emblem inside is drawn with onDark=true and the
    // EMERALD palette regardless of the app theme.
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .size(boxSize)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF091924), Color(0xFF0D2533))))
            .border(1.dp, Color(0x6186EFAC), shape),
        contentAlignment = Alignment.Center,
    ) {
        CiensaludBrandEmblem(size = emblemSize, onDark = true, palette = InstitutionalPalette.EMERALD, effects = effects)
    }
}

/** Placa «APP» de la marca Mandil. */
@Composable
fun MandilAppRectBadge(
    large: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Fixed dark gradient and border colours make the badge look the same in light and dark
    // themes. large raises both the height and the text size.
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = modifier
            .height(if (large) 19.5.dp else 17.dp)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF0B2030), Color(0xFF071520))))
            .border(1.dp, Color(0xFF4A84A8), shape)
            .padding(horizontal = if (large) 7.dp else 5.5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "APP",
            style = TextStyle(
                color = Color(0xFFEDF6FC),
                fontSize = if (large) 10.2.sp else 8.8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = BrandWordmarkFontFamily,
                letterSpacing = 0.8.sp,
                lineHeight = if (large) 10.2.sp else 8.8.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/** Wordmark «Mandil» con la placa APP. */
@Composable
fun MandilAppBrandLockup(
    fontSize: TextUnit = 20.sp,
    large: Boolean = true,
    onDark: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // onDark switches the word between a near-white and a near-black ink, and the badge beside it
    // keeps its own fixed colours.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (large) 6.dp else 5.dp),
    ) {
        Text(
            text = "Mandil",
            style = TextStyle(
                color = if (onDark) Color(0xFFF4F8F9) else Color(0xFF07141E),
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = BrandWordmarkFontFamily,
                letterSpacing = (-0.5).sp,
                lineHeight = fontSize,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        MandilAppRectBadge(large = large, modifier = Modifier.offset(y = 0.5.dp))
    }
}

/** Emblema en caja + marca Mandil en una sola fila. */
@Composable
fun MandilCiensaludDualLockup(
    emblemBoxSize: Dp = 42.dp,
    emblemSize: Dp = 30.dp,
    mandilFontSize: TextUnit = 20.sp,
    ciensaludFontSize: TextUnit = 13.5.sp,
    effects: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        MandilCompanionEmblemBox(boxSize = emblemBoxSize, emblemSize = emblemSize, cornerRadius = 10.dp, effects = effects)
        // The larger badge is used when the font is 19 sp or more, so the default of 20 sp gets
        // it.
        MandilAppBrandLockup(fontSize = mandilFontSize, large = mandilFontSize >= 19.sp, onDark = false)
    }
}

/** Selector circular de paletas institucionales. */
@Composable
fun InstitutionalPaletteRow(
    selectedPalette: InstitutionalPalette,
    onSelectPalette: (InstitutionalPalette) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Iterates enum entries in declaration order. The selected swatch grows from 20 to 24 dp
        // and gets a thicker onSurface ring. Tapping any swatch, including the current one, calls
        // onSelectPalette.
        for (palette in InstitutionalPalette.entries) {
            val selected = palette == selectedPalette
            val swatch = Color(palette.swatchHex)
            Box(
                modifier = Modifier
                    .size(if (selected) 24.dp else 20.dp)
                    .clip(CircleShape)
                    .background(swatch)
                    .border(
                        if (selected) 2.5.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.onSurface else Color.White.copy(alpha = 0.45f),
                        CircleShape,
                    )
                    .clickable { onSelectPalette(palette) },
            )
        }
    }
}

/** Tarjeta de marca con selector de paleta y cambio de tema. */
@Composable
fun CiensaludHeroBrandCard(
    darkTheme: Boolean,
    palette: InstitutionalPalette,
    onSelectPalette: (InstitutionalPalette) -> Unit,
    onToggleTheme: () -> Unit,
) {
    // The Surface is transparent, so this gradient, painted by the Column inside the Surface's
    // rounded shape, is the visible card background.
    val topBg = MaterialTheme.colorScheme.surface
    val bottomBg = MaterialTheme.colorScheme.surfaceContainerLow
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        shadowElevation = 1.5.dp,
        border = BorderStroke(0.85.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(topBg, bottomBg)))
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InstitutionalPaletteRow(palette, onSelectPalette)
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    // The label is one of two symbols chosen by darkTheme. Tapping it only calls
                    // onToggleTheme, so the caller must supply the new darkTheme value.
                    IconButton(onClick = onToggleTheme) {
                        Text(if (darkTheme) "\u2600" else "\u263E")
                    }
                }
            }
            // The same private lockup row is shared with CiensaludCleanBrandHeaderCard.
            CiensaludHeroLockupRow(darkTheme, palette)
        }
    }
}

/** Emblema sobre caja de contraste invertido respecto del tema. */
@Composable
fun CiensaludInvertedLogoBox(
    darkTheme: Boolean,
    palette: InstitutionalPalette,
    boxSize: Dp = 42.dp,
    emblemSize: Dp = 30.dp,
    cornerRadius: Dp = 10.5.dp,
    effects: Boolean = true,
    pulse: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Inverts contrast against the theme. A light theme gets a dark box with a palette-coloured
    // border at 48%. A dark theme gets a pale box with a border at 55%.
    val (bg, border) = if (!darkTheme) {
        when (palette) {
            InstitutionalPalette.EMERALD -> Color(0xFF0B261A) to Color(0xFF2E9461).copy(alpha = 0.48f)
            InstitutionalPalette.AMETHYST -> Color(0xFF21152E) to Color(0xFF8B5CF6).copy(alpha = 0.48f)
            InstitutionalPalette.SAPPHIRE -> Color(0xFF0C2136) to Color(0xFF3B82F6).copy(alpha = 0.48f)
            InstitutionalPalette.OBSIDIAN -> Color(0xFF281307) to Color(0xFFEA580C).copy(alpha = 0.48f)
        }
    } else {
        when (palette) {
            InstitutionalPalette.EMERALD -> Color(0xFFECF8F2) to Color(0xFF309864).copy(alpha = 0.55f)
            InstitutionalPalette.AMETHYST -> Color(0xFFF4EEFA) to Color(0xFF785891).copy(alpha = 0.55f)
            InstitutionalPalette.SAPPHIRE -> Color(0xFFEBF4FC) to Color(0xFF2568A3).copy(alpha = 0.55f)
            InstitutionalPalette.OBSIDIAN -> Color(0xFFFEF2E8) to Color(0xFFDF6620).copy(alpha = 0.55f)
        }
    }
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier
            .size(boxSize)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // onDark is the inverse of darkTheme, to match the inverted box colour chosen above.
        CiensaludBrandEmblem(size = emblemSize, onDark = !darkTheme, palette = palette, effects = effects, pulse = pulse)
    }
}

/**
 * Builds a fixed-size lockup (46 dp box, 33 dp emblem, 29 sp text) with effects always on, shared
 * by both header cards.
 */
@Composable
private fun CiensaludHeroLockupRow(darkTheme: Boolean, palette: InstitutionalPalette) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The emblem box follows the inverted-contrast scheme, so the hero emblem always contrasts
        // with the card behind it.
        CiensaludInvertedLogoBox(
            darkTheme = darkTheme,
            palette = palette,
            boxSize = 46.dp,
            emblemSize = 33.dp,
            cornerRadius = 11.dp,
            effects = true,
            pulse = false,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val textColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f)
            val wordmark = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, fontFamily = BrandWordmarkFontFamily, letterSpacing = (-0.85).sp)) {
                    append("Cien")
                }
                withStyle(SpanStyle(color = textColor, fontWeight = FontWeight.Light, fontFamily = BrandWordmarkFontFamily, letterSpacing = (-0.35).sp)) {
                    append("salud")
                }
            }
            Text(wordmark, style = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 29.sp,
                fontFamily = BrandWordmarkFontFamily,
                lineHeight = 31.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ))
            // Uses the compact (larger) seal, offset 1 dp downward beside the 29 sp text.
            CiensaludProSeal(darkTheme = darkTheme, compact = true, modifier = Modifier.offset(y = 1.dp))
        }
    }
}

/**
 * Tarjeta de cabecera con el lockup de marca y una línea de principio opcional.
 */
@Composable
fun CiensaludCleanBrandHeaderCard(
    darkTheme: Boolean,
    palette: InstitutionalPalette,
    principleText: String = "La IA respalda; el Médico decide.",
) {
    val primary = MaterialTheme.colorScheme.primary
    // In dark theme the top of the gradient is surface blended 6% toward primary. In light theme
    // it is plain white.
    val topBg = if (darkTheme) lerp(MaterialTheme.colorScheme.surface, primary, 0.06f) else Color.White
    val bottomBg = MaterialTheme.colorScheme.surfaceContainerLow
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
        shadowElevation = 1.5.dp,
        border = BorderStroke(0.9.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(topBg, bottomBg)))
                .padding(horizontal = 22.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            CiensaludHeroLockupRow(darkTheme, palette)
            // The principle chip appears only for non-blank text, so passing an empty string hides
            // it.
            if (principleText.isNotBlank()) {
                val chipColor =
                    if (darkTheme) primary.copy(alpha = 0.12f)
                    else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(chipColor)
                        .border(0.8.dp, primary.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 13.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // A small dot in the primary colour marks the start of the chip.
                    Box(
                        modifier = Modifier
                            .size(5.5.dp)
                            .clip(CircleShape)
                            .background(primary),
                    )
                    Text(
                        text = principleText,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.15.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Avatar circular del médico.
// Decodifica el avatarDataUrl del summary con DoctorAvatarCodec; sin foto muestra
// las iniciales ("MD" si no hay summary).
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun DoctorAvatarCircle(
    summary: DoctorProfileSummary?,
    size: Dp = 56.dp,
    textSize: TextUnit = 18.sp,
    modifier: Modifier = Modifier,
) {
    // A missing summary or URL becomes an empty string. That string is the remember key, so
    // decoding reruns only when the URL changes.
    val dataUrl = summary?.avatarDataUrl ?: ""
    val decodedImage = remember(dataUrl) {
        DoctorAvatarCodec.decodeDataUrlToImageBitmap(dataUrl)
    }
    // Without a summary, the initials fall back to "MD".
    val initials = summary?.avatarInitials() ?: "MD"
    Surface(
        modifier = modifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        border = BorderStroke(
            1.5.dp,
            MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
        ),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // A decoded image fills the circle with Crop scaling, and the extra clip keeps its
            // corners inside the circular border.
            if (decodedImage != null) {
                Image(
                    bitmap = decodedImage,
                    contentDescription = "Avatar médico",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                )
            } else {
                // Blank initials from the summary also fall back to "MD", so the circle never
                // shows empty.
                Text(
                    text = initials.ifBlank { "MD" },
                    fontWeight = FontWeight.Black,
                    fontSize = textSize,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
