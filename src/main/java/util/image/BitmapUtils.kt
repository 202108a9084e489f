package util.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object BitmapUtils {
    /** Decodes a base64 `data:` uri into a bitmap; null when it is not one or does not decode. */
    fun decodeDataUri(dataUri: String): Bitmap? {
        if (!dataUri.startsWith("data:") || !dataUri.contains(";base64,")) return null
        return try {
            val bytes = Base64.decode(dataUri.substringAfter(";base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            // Bad base64, or a decoder that throws where the platform's gives null.
            null
        }
    }
}
