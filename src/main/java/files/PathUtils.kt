package files

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.net.httpClient
import core.AppContextHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

object PathUtils {

    interface UploadListener {
        fun onSuccess()
        fun onFailure(e: IOException)
    }

    /** A content uri for [file] through the app's FileProvider. */
    fun getUriForFile(file: File): Uri {
        val context = AppContextHolder.context
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /** The app's own folder on external storage, else its internal files folder. */
    fun getDirectory(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

    /** Puts [file] to [url] in the background; a non-2xx answer is a failure. */
    fun uploadFile(url: String, file: File, listener: UploadListener) {
        val request = try {
            Request.Builder().url(url).put(RequestBody.create(MediaType.parse("application/zip"), file)).build()
        } catch (e: IllegalArgumentException) {
            listener.onFailure(IOException("bad upload url: $url", e))
            return
        }
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) listener.onSuccess() else listener.onFailure(IOException("HTTP ${it.code()}"))
                }
            }
        })
    }
}
