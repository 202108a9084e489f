package files

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.app.content.utils.ext.getLastPathSegment
import android.app.content.utils.ext.launchForResult
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.net.httpClient
import core.AppContextHolder
import logging.Logger
import okhttp3.Request
import java.io.File
import java.io.IOException

object FileUtils {
    private const val TAG = "FileUtils"

    /** The app's external folder of [type] (a DIRECTORY_* name), created if needed. */
    fun getExternalDir(context: Context, type: String): File =
        (context.getExternalFilesDir(type) ?: File(context.filesDir, type)).apply { mkdirs() }

    /** Downloads [url] into the cache folder and returns the file; throws when that fails. */
    fun saveRemote(url: String): File {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for $url")
            val file = File(AppContextHolder.context.cacheDir, url.substringBefore('?').getLastPathSegment())
            file.outputStream().use { body.byteStream().copyTo(it) }
            return file
        }
    }

    fun copyFile(src: File, dst: File): Boolean = try {
        src.copyTo(dst, overwrite = true)
        true
    } catch (e: Exception) {
        Logger.e(TAG, "copyFile: ", e)
        false
    }

    /** Adds the image [file] to the gallery through MediaStore. */
    fun saveToGallery(file: File): Boolean {
        val resolver = AppContextHolder.context.contentResolver
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, mimeOf(file.name, "image/jpeg"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val out = resolver.openOutputStream(uri) ?: return false
            out.use { file.inputStream().use { input -> input.copyTo(it) } }
            true
        } catch (e: Exception) {
            Logger.e(TAG, "saveToGallery: ", e)
            false
        }
    }

    fun deleteFile(file: File?) {
        file?.deleteRecursively()
    }
}

private fun mimeOf(name: String, default: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "")) ?: default

/**
 * Opens the system picker for the comma-separated [types] (MIME types or file extensions; [mime]
 * when empty) and returns the picked uris, empty when cancelled, null when no picker opens.
 */
suspend fun openFile(activity: ComponentActivity, types: String, mime: String): List<String>? {
    val mimeTypes = types.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        .map { if (it.contains('/')) it else mimeOf("x.$it", mime) }
        .ifEmpty { listOf(mime) }
    return try {
        activity.launchForResult(ActivityResultContracts.OpenMultipleDocuments(), mimeTypes.toTypedArray())
            .map { it.toString() }
    } catch (e: Exception) {
        Logger.e("FileUtils", "openFile: ", e)
        null
    }
}
