/*
 * Lists the care settings a doctor can respond in. Each one carries a wire ID, a Spanish label and
 * subtitle, a primary HCU form code and its companion form codes. Parsing from the wire always
 * returns a mode, so callers never have to handle null.
 */
package ec.ciensalud.pro.recorder.profile

/**
 * Modo donde el médico está respondiendo.
 */
enum class CareSettingResponseMode(
    val id: String,
    val labelEs: String,
    val subtitleEs: String,
    /** Formulario ecuatoriano principal. */
    val primaryHcuCode: String,
    /** Otros formularios HCU del mismo flujo. */
    val companionHcuCodes: List<String>
) {
    CONSULTA_EXTERNA(
        id = "consulta_externa",
        labelEs = "Consulta externa",
        subtitleEs = "Ambulatorio · HCU 002",
        primaryHcuCode = "SNS-MSP/HCU-form.002/2021",
        companionHcuCodes = listOf(
            "SNS-MSP/HCU-form.007/2021",
            "SNS-MSP/HCU-form.117/2021"
        )
    ),
    /**
     * Form 024 is also a companion of PROCEDIMIENTOS, so one form code can belong to more than one
     * mode.
     */
    EMERGENCIA(
        id = "emergencia",
        labelEs = "Emergencia",
        subtitleEs = "Agudo / ABCDE · HCU 008",
        primaryHcuCode = "SNS-MSP/HCU-form.008/2021",
        companionHcuCodes = listOf(
            "SNS-MSP/HCU-form.024/2021",
            "SNS-MSP/HCU-form.053/2021"
        )
    ),
    HOSPITALIZACION(
        id = "hospitalizacion",
        labelEs = "Hospitalización",
        subtitleEs = "Hoja de evolución · HCU 005",
        primaryHcuCode = "SNS-MSP/HCU-form.005/2021",
        companionHcuCodes = listOf(
            "SNS-MSP/HCU-form.003/2021",
            "SNS-MSP/HCU-form.006/2021"
        )
    ),
    PROCEDIMIENTOS(
        id = "procedimientos",
        labelEs = "Procedimientos",
        subtitleEs = "Protocolo y pausa · HCU 017",
        primaryHcuCode = "SNS-MSP/HCU-form.017/2021",
        companionHcuCodes = listOf(
            "SNS-MSP/HCU-form.024/2021",
            "SNS-MSP/HCU-form.060/2021",
            "SNS-MSP/HCU-form.018/2021",
            "SNS-MSP/HCU-form.018A/2021",
            "SNS-MSP/HCU-form.019/2021"
        )
    );

    companion object {
        /**
         * Trims the input and compares it exactly, case included, with each ID. Null, blank or
         * unknown input falls back to CONSULTA_EXTERNA. For example, " emergencia " gives
         * EMERGENCIA, but "Emergencia" gives CONSULTA_EXTERNA.
         */
        fun fromWire(raw: String?): CareSettingResponseMode {
            val id = raw?.trim().orEmpty()
            return entries.firstOrNull { it.id == id } ?: CONSULTA_EXTERNA
        }
    }
}
