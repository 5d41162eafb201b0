/*
 * Battery tiers carry a Spanish label and flags; the upload interval is in seconds and is null
 * exactly where survivalVaultOnly is true.
 */
package ec.ciensalud.pro.recorder.hardware

enum class BatteryAssuranceTier(
    val labelEs: String,
    val uploadIntervalSeconds: Int?,
    val survivalVaultOnly: Boolean,
    val triggerEmergencySeal: Boolean,
) {
    NORMAL_LIVE_SYNC("Sincronización en vivo", 15, false, false),
    SAVER_BATCH_SYNC("Ahorro de radio (45 s)", 45, false, false),
    POCKET_SURVIVAL_VAULT_ONLY("Supervivencia en bolsillo (100% local)", null, true, false),
    /**
     * Only tier that sets triggerEmergencySeal.
     */
    EMERGENCY_PRE_SHUTDOWN_SEAL("Sellado pre-apagado de emergencia", null, true, true),
}
