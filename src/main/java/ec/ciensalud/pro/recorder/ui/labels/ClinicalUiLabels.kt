/*
 * Holds the fixed Spanish text for the clinical recorder's screens in one immutable value, so
 * views can read labels from a shared instance instead of embedding literals. Every property has a
 * default, so a no-argument constructor yields the full set, and copy can override single strings
 * without restating the rest.
 */
package ec.ciensalud.pro.recorder.ui.labels

/**
 * As a data class, equality and hashCode compare every string, so two instances with the same
 * overrides are interchangeable. The pending and confirmed decision texts are separate properties,
 * so the caller must pick which one to show.
 */
public data class ClinicalUiLabels(
    val brandMotto: String = "La IA respalda; el Médico decide.",
    val patientTitle: String = "Paciente",
    val workbenchTitle: String = "Estación Clínica Digital",
    val inspectorTitle: String = "Historia Clínica",
    val mobileZoneContext: String = "Contexto",
    val mobileZoneAssistant: String = "Asistente",
    val mobileZoneRecord: String = "Registro",
    val recordAction: String = "Grabar",
    val pauseAction: String = "Pausar",
    val stopAction: String = "Detener",
    val readyEmpty: String = "Lista para captura de audio o relato clínico.",
    val vaultSecuredBadge: String = "Caja Negra AES-256 activa",
    val considerationsHeading: String = "Consideraciones clave:",
    val proposalNotice: String = "Síntesis clínica de apoyo · Sujeta a criterio médico",
    val decisionStatusHeading: String = "Estado de la decisión",
    val decisionPending: String = "Decisión médica · pendiente",
    val decisionConfirmed: String = "Decisión médica · confirmada",
    val documentUnsignedStatus: String = "Borrador · sin firma",
    val documentSignedPrefix: String = "Firmado con FirmaEC",
    val signFirmaEcAction: String = "Firmar con FirmaEC",
    val profileHeading: String = "Mi espacio médico",
    val coatPocketModeTitle: String = "Modo Bolsillo · Medora Suite",
    val markPhysicalExamAction: String = "Marcar Examen Físico",
    val sendToAssistantAction: String = "Consultar en Estación Clínica Digital",
    val activatePocketShieldAction: String = "Bloquear Pantalla (Bolsillo)",
    val offlineContingencyAction: String = "Consulta en Contingencia (Sin Red)",
)
