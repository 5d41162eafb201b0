/*
 * Lists six motion kinds, and their ordinals follow this declaration order.
 */
package ec.ciensalud.pro.recorder.ui.components

enum class MotionPrimitive { ANCHOR, BEAT, RANDOM, BREEZE, RADIAL, ORBIT }
