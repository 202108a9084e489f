package app.net

import android.app.content.utils.ext.getLastPathSegment
import android.os.Environment
import core.AppContextHolder
import files.FileUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/** The one HTTP client of the app. */
val httpClient: OkHttpClient by lazy { OkHttpClient() }

interface DownloadListener {
    fun onProgress(total: Long, current: Long, progress: Long, completed: Boolean)
    fun onSucceed(filePath: String)

    /** [code] is the HTTP status, or -1 when the connection or the disk failed. */
    fun onFailure(code: Int)
}

/** Streams a file into the app's external Download folder, telling its progress in percent. */
class HttpDownloader private constructor() {

    companion object {
        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpDownloader() }

        fun getInstance(): HttpDownloader = lazyInstance
    }

    fun download(url: String, listener: DownloadListener) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            listener.onFailure(-1)
            return
        }
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFailure(-1)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { save(url, it, listener) }
            }
        })
    }

    private fun save(url: String, response: Response, listener: DownloadListener) {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            listener.onFailure(response.code())
            return
        }
        val dir = FileUtils.getExternalDir(AppContextHolder.context, Environment.DIRECTORY_DOWNLOADS)
        val file = File(dir, url.substringBefore('?').getLastPathSegment())
        val total = body.contentLength()
        var current = 0L
        var lastProgress = -1L
        try {
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        current += read
                        val progress = if (total > 0) current * 100 / total else 0
                        if (progress != lastProgress) {
                            lastProgress = progress
                            listener.onProgress(total, current, progress, false)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            listener.onFailure(-1)
            return
        }
        listener.onProgress(total, current, 100, true)
        listener.onSucceed(file.absolutePath)
    }
}
