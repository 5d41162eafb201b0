package ec.ciensalud.pro.recorder.ui.profile

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.profile.FirmaEcValidityState

// Credential chips for the profile drawer; blank fields and an unconfigured FirmaEC certificate are skipped.
@Composable
internal fun FlowRowScope.DoctorProfileBadges(profile: DoctorProfileSummary?) {
    val status = profile?.firmaEcCertificate?.status ?: FirmaEcValidityState.UNCONFIGURED
    profile?.registrationMsp?.takeIf { it.isNotBlank() }?.let {
        CredentialBadgeChip("MSP $it")
    }
    profile?.registrationSenescyt?.takeIf { it.isNotBlank() }?.let {
        CredentialBadgeChip("SENESCYT $it")
    }
    profile?.nationalId?.takeIf { it.isNotBlank() }?.let {
        CredentialBadgeChip("Cédula $it")
    }
    profile?.professionalRuc?.takeIf { it.isNotBlank() }?.let {
        CredentialBadgeChip("RUC $it")
    }
    if (status != FirmaEcValidityState.UNCONFIGURED) {
        CredentialBadgeChip("FirmaEC · ${status.labelEs}")
    }
}
