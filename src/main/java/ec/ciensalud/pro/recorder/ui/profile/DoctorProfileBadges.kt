/*
 * Builds the credential chips for a flow row. DoctorProfileBadges reads a nullable doctor profile
 * and emits one chip per non-blank field in a fixed order, then a FirmaEC status chip, each drawn
 * by CredentialBadgeChip. A null profile yields no chips.
 */
package ec.ciensalud.pro.recorder.ui.profile

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.profile.FirmaEcValidityState

// Credential chips for the profile drawer; blank fields and an unconfigured FirmaEC certificate are skipped.
@Composable
internal fun FlowRowScope.DoctorProfileBadges(profile: DoctorProfileSummary?) {
    // A missing profile or certificate falls back to UNCONFIGURED, so the FirmaEC chip below is
    // suppressed instead of reading a null status.
    val status = profile?.firmaEcCertificate?.status ?: FirmaEcValidityState.UNCONFIGURED
    // Whitespace-only values count as blank; "  " gives no chip, while "123" gives "MSP 123".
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
    // Any other status shows its Spanish label after the fixed prefix.
    if (status != FirmaEcValidityState.UNCONFIGURED) {
        CredentialBadgeChip("FirmaEC · ${status.labelEs}")
    }
}

// One credential as a small rounded chip in the primary container colour.
@Composable
private fun CredentialBadgeChip(text: String) {
    // Colours follow the current Material theme.
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
