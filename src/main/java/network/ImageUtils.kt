package network

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import core.AppContextHolder
import java.io.File

object ImageUtils {

    /** A black-on-white QR code of [text], [width] by [height] pixels. */
    fun createQrBitmap(text: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** A copy of [background] with [overlay] put at ([x], [y]), cut to the background; null without a background. */
    fun compose(background: Bitmap?, overlay: Bitmap?, x: Float, y: Float): Bitmap? {
        background ?: return null
        val result = background.copy(Bitmap.Config.ARGB_8888, true)
        overlay ?: return result
        val left = x.toInt().coerceAtLeast(0)
        val top = y.toInt().coerceAtLeast(0)
        val w = minOf(overlay.width, result.width - left)
        val h = minOf(overlay.height, result.height - top)
        if (w > 0 && h > 0) {
            val pixels = IntArray(w * h)
            overlay.getPixels(pixels, 0, w, 0, 0, w, h)
            result.setPixels(pixels, 0, w, left, top, w, h)
        }
        return result
    }

    /** Writes [bitmap] as a PNG into the cache folder; null when there is none or writing fails. */
    fun saveBitmap(bitmap: Bitmap?): File? {
        bitmap ?: return null
        return try {
            val file = File(AppContextHolder.context.cacheDir, "poster_${System.currentTimeMillis()}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        } catch (e: Exception) {
            null
        }
    }
}
