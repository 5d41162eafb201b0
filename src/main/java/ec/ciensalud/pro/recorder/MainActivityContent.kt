/*
 * Chooses the screen MainActivity shows from the coordinator's state: pairing while this phone has
 * no link to an Estación, the profile gate until the doctor profile has synced, the daily
 * fingerprint lock until today's unlock, and the recorder after that. A pending web-login MFA
 * challenge shows its approval card over the lock and recorder screens. Every action goes to the
 * activity's biometric prompts or to MandilRuntimeCoordinator.
 */
package ec.ciensalud.pro.recorder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.network.MandilMfaChallenge
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import ec.ciensalud.pro.recorder.ui.onboarding.DailyBiometricLockScreen
import ec.ciensalud.pro.recorder.ui.onboarding.ExclusiveChannelLinkScreen
import ec.ciensalud.pro.recorder.ui.onboarding.ProfileSyncGateScreen
import ec.ciensalud.pro.recorder.ui.recorder.MandilMfaButtonContent
import ec.ciensalud.pro.recorder.ui.recorder.MandilMfaErrorMessage
import ec.ciensalud.pro.recorder.ui.recorder.RecorderPodScreen

@Composable
fun MainActivityContent(activity: MainActivity, state: MandilCompanionUiState) {
    val context = activity.applicationContext
    // A challenge raised before this phone was paired, or while the app was away, is fetched once
    // the link exists; later ones arrive through the live link.
    LaunchedEffect(state.isPaired) {
        if (state.isPaired) MandilRuntimeCoordinator.refreshPendingMfaChallenge(context)
    }
    val challenge = state.pendingMfaChallenge
    val unpair = { MandilRuntimeCoordinator.unpairLocalDevice(context) }
    Box(modifier = Modifier.fillMaxSize()) {
        when {
            !state.isPaired -> ExclusiveChannelLinkScreen(
                state = state,
                biometricErrorMessage = activity.biometricErrorMessage,
                onScanQrWithBiometric = activity::triggerQrAuthBiometricPrompt,
            )
            state.doctorProfile == null -> ProfileSyncGateScreen(
                state = state,
                onRetrySyncProfile = { MandilRuntimeCoordinator.syncDoctorProfileNow(context) },
                onUnpairDevice = unpair,
            )
            // The MFA approval records today's unlock itself, so the lock does not prompt a
            // second time while a challenge waits.
            !state.biometricUnlockedToday -> DailyBiometricLockScreen(
                state = state,
                biometricErrorMessage = activity.biometricErrorMessage,
                onRequestBiometricUnlock = activity::triggerDailyBiometricPrompt,
                onUnpairDevice = unpair,
                suppressAutoPrompt = challenge != null,
            )
            else -> RecorderPodScreen(activity, state)
        }
        if (challenge != null && state.isPaired && state.doctorProfile != null) {
            MandilMfaApprovalCard(activity, state, challenge)
        }
    }
}

/**
 * Number matching for a web login: the doctor picks the number the browser shows and confirms
 * with a fingerprint, or denies the attempt.
 */
@Composable
private fun MandilMfaApprovalCard(activity: MainActivity, state: MandilCompanionUiState, challenge: MandilMfaChallenge) {
    var selectedNumber by remember(challenge.challengeId) { mutableStateOf<Int?>(null) }
    val submitting = state.mfaApprovalSubmitInProgress
    val errorMessage = state.pendingMfaChallengeFailureCode ?: activity.biometricErrorMessage
    // The scrim is a Surface, so taps never reach the screen underneath.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0x99071520)) {
        Box(modifier = Modifier.safeDrawingPadding().padding(20.dp), contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color(0xFFDBE5E0)),
            ) {
                Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Autorizar ingreso web", color = Color(0xFF07141E), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Solicitud desde ${challenge.browserHint}. Toca el número que ves en tu computadora.",
                        color = Color(0xFF475569),
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        challenge.choices.forEach { number ->
                            FilterChip(
                                selected = number == selectedNumber,
                                onClick = { selectedNumber = number },
                                enabled = !submitting,
                                label = { Text(String.format("%02d", number), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                            )
                        }
                    }
                    if (!errorMessage.isNullOrBlank()) {
                        Surface(shape = RoundedCornerShape(11.dp), color = MaterialTheme.colorScheme.errorContainer) {
                            MandilMfaErrorMessage(errorMessage)
                        }
                    }
                    // Without number choices the fingerprint alone approves.
                    Button(
                        onClick = { activity.triggerMfaApprovalBiometricPrompt(challenge.challengeId, selectedNumber) },
                        enabled = !submitting && (selectedNumber != null || challenge.choices.isEmpty()),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { MandilMfaButtonContent(submitting)(this) }
                    TextButton(
                        onClick = { MandilRuntimeCoordinator.denyMfaChallenge(activity.applicationContext, challenge.challengeId) },
                        enabled = !submitting,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("No fui yo · Rechazar", color = Color(0xFF991B1B), fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
