/*
 * The pairing screen's QR scanner in its plainest form: it asks the system camera for a picture
 * through the same TakePicturePreview contract that MainActivity uses for the avatar, decodes the
 * QR code in that picture with ZXing's core library and hands the raw text on once. A picture with
 * no readable code leaves a hint and a button to take another.
 */
package ec.ciensalud.pro.recorder.ui.onboarding

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

@Composable
fun QrScannerComposable(onQrValue: (String) -> Unit) {
    // Set on the first decoded value, so a second picture never reports again.
    var delivered by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf("Encuadra el código QR de tu Estación y toma la foto.") }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val raw = bitmap?.let(::decodeQrText)
        when {
            delivered -> Unit
            raw != null -> {
                delivered = true
                onQrValue(raw)
            }
            bitmap == null -> hint = "No se tomó ninguna foto. Toca «Tomar foto del código»."
            else -> hint = "No se encontró un código QR en la foto. Intenta de nuevo, más cerca."
        }
    }
    // The camera opens as soon as the scanner is shown; the button takes another picture.
    LaunchedEffect(Unit) { camera.launch(null) }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(hint, color = Color(0xFF334155), fontSize = 13.sp, lineHeight = 18.sp)
        Button(
            onClick = { camera.launch(null) },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(11.dp),
        ) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Tomar foto del código", fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The text of the QR code in the picture, or null when none can be read. */
internal fun decodeQrText(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return runCatching {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()
}
