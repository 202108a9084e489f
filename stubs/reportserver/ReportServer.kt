/*
 * Stand-in for the report server, for the tests and the start harness, on loopback only.
 * It does the server's work in memory: answers a channel's config (/api/config), stores each
 * report (/api/report) and, for a report with need_log, hands out a presigned upload URL on
 * itself that takes the PUT of the log archive until it expires (/upload/). It also serves the
 * files of a folder (/files/), for the game page and downloads.
 */
package reportserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ReportServer(private val filesDir: File, var presignTtlMillis: Long = 60_000) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request as "METHOD /path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The reports received, in order. */
    val reports = CopyOnWriteArrayList<JSONObject>()

    /** The uploaded archives by presigned key. */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** What the app's SP_REPORT_URL setting points at. */
    val apiUrl: String get() = baseUrl + "api/"

    init {
        server.createContext("/api/config") { ex -> handle(ex) { config(ex) } }
        server.createContext("/api/report") { ex -> handle(ex) { report(ex) } }
        server.createContext("/upload/") { ex -> handle(ex) { upload(ex) } }
        server.createContext("/files/") { ex -> handle(ex) { file(ex) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

    private fun config(ex: HttpExchange) {
        val channel = query(ex)["channel"].orEmpty()
        if (channel.isEmpty()) return reply(ex, 400, JSONObject().put("error", "no channel"))
        val voucher = JSONObject().put("host", "${apiUrl}report?channel=$channel")
        reply(ex, 200, JSONObject().put("channel", channel).put("voucher", voucher))
    }

    private fun report(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, JSONObject().put("error", "POST only"))
        val report = JSONObject(ex.requestBody.readBytes().decodeToString())
        reports.add(report)
        val answer = JSONObject().put("code", 0).put("event_id", report.optString("event_id"))
        if (report.optBoolean("need_log")) {
            val key = "logs/${report.optString("event_id")}.zip"
            val expires = System.currentTimeMillis() + presignTtlMillis
            answer.put("presigned_upload", JSONObject().put("key", key).put("url", "${baseUrl}upload/$key?expires=$expires"))
        }
        reply(ex, 200, answer)
    }

    private fun upload(ex: HttpExchange) {
        if (ex.requestMethod != "PUT") return reply(ex, 405, JSONObject().put("error", "PUT only"))
        val expires = query(ex)["expires"]?.toLongOrNull() ?: 0
        if (System.currentTimeMillis() > expires) return reply(ex, 403, JSONObject().put("error", "expired"))
        uploads[ex.requestURI.path.removePrefix("/upload/")] = ex.requestBody.readBytes()
        reply(ex, 200, JSONObject().put("code", 0))
    }

    private fun file(ex: HttpExchange) {
        val file = File(filesDir, ex.requestURI.path.removePrefix("/files/"))
        if (!file.isFile || !file.canonicalPath.startsWith(filesDir.canonicalPath)) {
            return reply(ex, 404, JSONObject().put("error", "not found"))
        }
        val bytes = file.readBytes()
        ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        requests.add("${ex.requestMethod} ${ex.requestURI.path}")
        try {
            block()
        } catch (e: Exception) {
            reply(ex, 500, JSONObject().put("error", e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
