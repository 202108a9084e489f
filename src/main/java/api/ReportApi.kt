package api

import ZendeRel.ApiResult
import ZendeRel.await
import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.utils.ext.getGson
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.spHelper
import android.app.content.utils.ext.toJson
import app.net.httpClient
import app.network.NetworkUtils
import channelinfo.ChannelInfo
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ReportService {
    @GET("config")
    fun config(@Query("channel") channel: String): Call<ResponseBody>

    @POST
    fun send(@Url url: String, @Body body: RequestBody): Call<ResponseBody>
}

/** The report server: its base URL is the setting SP_REPORT_URL. */
class ReportApi private constructor() {

    companion object {
        private const val TAG = "ReportApi"
        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ReportApi() }

        fun getInstance(): ReportApi = lazyInstance
    }

    private var baseUrl = ""
    private var service: ReportService? = null

    @Synchronized
    private fun service(): ReportService {
        val url = spHelper().readString("SP_REPORT_URL")
        val current = service
        if (current != null && url == baseUrl) return current
        baseUrl = url
        return Retrofit.Builder().baseUrl(url).client(httpClient).build()
            .create(ReportService::class.java).also { service = it }
    }

    /** Asks the report server for the config of this app's channel; null when that fails. */
    fun fetchConfig(callback: (ReportConfig?) -> Unit) {
        ioScope().launch {
            val body = call { service().config(ChannelInfo.instance.channel()) }
            callback(body?.let { runCatching { getGson().fromJson(it, ReportConfig::class.java) }.getOrNull() })
        }
    }

    /** Posts [data] to the config's voucher host and hands back the server's JSON, or null. */
    fun send(config: ReportConfig, data: ReportData, callback: (JSONObject?) -> Unit) {
        ioScope().launch {
            val json = JSONObject(data.toJson())
            if (data.need_network) {
                json.put("network", JSONObject(NetworkUtils.getNetworkState()))
            }
            val request = RequestBody.create(MediaType.parse("application/json"), json.toString())
            val body = call { service().send(config.voucher.host.orEmpty(), request) }
            callback(body?.let { runCatching { JSONObject(it) }.getOrNull() })
        }
    }

    private suspend fun call(create: () -> Call<ResponseBody>): String? {
        val result = try {
            create().await()
        } catch (e: Exception) {
            ApiResult.Failure(e)
        }
        return when (result) {
            is ApiResult.Success -> result.body.use { it.string() }
            is ApiResult.HttpError -> null.also { Logger.e(TAG, "HTTP ${result.exception.code()}") }
            is ApiResult.Failure -> null.also { Logger.e(TAG, "failed: ", result.error) }
        }
    }
}
