/*
 * Storage levels, ordered from most to least free space, each with a Spanish label.
 */
package ec.ciensalud.pro.recorder.hardware

enum class StorageAssuranceLevel(val labelEs: String) {
    OPTIMAL("Óptimo"),
    LOW_WARNING("Espacio moderado"),
    CRITICAL_AUTO_COMPRESS("Auto-compresión activa"),
    EXHAUSTED_EMERGENCY_SEAL("Disco crítico · sellado")
}
