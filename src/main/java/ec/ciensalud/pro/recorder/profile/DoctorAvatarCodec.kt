/*
 * Crops a picked image or bitmap to a square JPEG data URL of bounded length, and decodes such a
 * URL back into a Compose bitmap. encodeUriToAvatarDataUrl downsamples while decoding and then
 * hands the bitmap to encodeBitmapToAvatarDataUrl. That method crops, scales and lowers the JPEG
 * quality until the string fits. Every entry point returns null instead of throwing.
 */
package ec.ciensalud.pro.recorder.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream

/**
 * Convierte imágenes en un avatar liviano (data URL JPEG cuadrado) para perfil del médico.
 */
object DoctorAvatarCodec {
    /**
     * This limit applies to the whole data URL string, prefix included, not to the JPEG bytes.
     */
    private const val MAX_DATA_URL_CHARS = 160_000

    fun decodeDataUrlToImageBitmap(dataUrl: String?): ImageBitmap? {
        val raw = dataUrl?.trim().orEmpty()
        if (raw.isBlank() || !raw.startsWith("data:image/", ignoreCase = true)) return null
        val commaIndex = raw.indexOf(',')
        // The URL needs a comma with at least one character on each side of it. Any base64 or
        // bitmap decoding failure yields null.
        if (commaIndex <= 0 || commaIndex >= raw.length - 1) return null
        return runCatching {
            val encoded = raw.substring(commaIndex + 1)
            val imageBytes = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)?.asImageBitmap()
        }.getOrNull()
    }

    fun encodeBitmapToAvatarDataUrl(
        source: Bitmap,
        targetSidePx: Int = 256,
        initialJpegQuality: Int = 82,
    ): String? {
        return runCatching {
            val side = minOf(source.width, source.height)
            if (side <= 0) return@runCatching null
            // This is a centre crop: a 400×300 source gives side 300, left 50 and top 0.
            val left = (source.width - side) / 2
            val top = (source.height - side) / 2
            val square = Bitmap.createBitmap(source, left, top, side, side)
            val scaled = if (side > targetSidePx) {
                Bitmap.createScaledBitmap(square, targetSidePx, targetSidePx, true)
            } else {
                square
            }
            // Quality is clamped to 45..92 and drops by 12 per attempt until the string fits or
            // the quality falls below 40. Starting from 82, it tries 82, 70, 58 and 46, and
            // returns null if the last attempt is still too long.
            var quality = initialJpegQuality.coerceIn(45, 92)
            var dataUrl: String
            do {
                val buffer = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
                val b64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)
                dataUrl = "data:image/jpeg;base64,$b64"
                quality -= 12
            } while (dataUrl.length > MAX_DATA_URL_CHARS && quality >= 40)
            // The identity checks avoid recycling the caller's source bitmap when a step returned
            // an existing bitmap unchanged.
            if (scaled != square && scaled != source) scaled.recycle()
            if (square != source) square.recycle()
            dataUrl.takeIf { it.length <= MAX_DATA_URL_CHARS }
        }.getOrNull()
    }

    fun encodeUriToAvatarDataUrl(context: Context, uri: Uri): String? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, bounds)
            }
            val maxEdge = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // The sample doubles until the longest edge is at most 1024. A 4000 px edge gives
            // sample 4, which decodes to 1000 px. If the bounds could not be read, the sample
            // stays 1.
            while (maxEdge / sample > 1024) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, decodeOpts)
            }?.let { bmp ->
                val out = encodeBitmapToAvatarDataUrl(bmp)
                bmp.recycle()
                out
            }
        }.getOrNull()
    }
}
