/*
 * Combines storage and battery snapshots with a pocket flag into a verdict on covering the target
 * consultation minutes.
 */
package ec.ciensalud.pro.recorder.hardware

data class ConsultationAssuranceReport(
    val storage: StorageAssuranceSnapshot,
    val battery: BatteryAssuranceSnapshot,
    val inCoatPocket: Boolean,
    val canGuaranteeConsultation: Boolean,
    val targetConsultationMinutes: Int,
    val headlineEs: String,
    val actionableAdviceEs: String?,
)
