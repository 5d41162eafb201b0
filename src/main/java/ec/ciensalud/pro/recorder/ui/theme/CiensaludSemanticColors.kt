package ec.ciensalud.pro.recorder.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta semántica del Grabador.
 */
object CiensaludSemanticColors {
    /** Grabación activa (REC vivo). */
    val RecLive: Color = Color(0xFFD9383A)

    /** Pausa / espera de reanudar. */
    val RecPaused: Color = Color(0xFFC87D16)

    /** Audio guardado en el baúl. */
    val RecVaulted: Color = Color(0xFF1F8A5B)

    /** Confirmación de decisión o estado “todo bien”. */
    val DecisionConfirmed: Color = Color(0xFF43B883)

    /** Decisión pendiente. */
    val DecisionPending: Color = Color(0xFFE7AA3E)

    /** Decisión con riesgo. */
    val DecisionDanger: Color = Color(0xFFD85C64)

    /** Trazabilidad técnica. */
    val TraceabilityTeal: Color = Color(0xFF24C6B7)

    /** Trazabilidad, variante azul. */
    val TraceabilityBlue: Color = Color(0xFF4E9FFF)
}
