// Stand-in for the vendor's queue server, settings host and waiting-room page, which can't be had
// here: one small server written for this project's tests and example, not the vendor's code.
package stubs

import com.galsanor.utils.NetFunnelCrypto
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import settings.BasicSegmentJsonData
import settings.SettingJsonData

/** The secret key that the stand-in and the example use unless told otherwise. */
const val STUB_SECRET_KEY = "nf-stub-secret-1"

/**
 * Serves the settings file on any path ending in `nf-setting.json`, the queue at `/ts.wseq`
 * (5101 new key, 5002 renew, 5004 return) and the waiting-room page under `/vwr-page/`.
 * Requests are handled one at a time on the server's own thread.
 */
class NetFunnelStubServer(port: Int, private val secretKey: String, settingFile: Path) {
    private val settingJson = Files.readString(settingFile)
    private val segments: Map<Pair<String?, String?>, BasicSegmentJsonData> =
        Gson().fromJson(settingJson, SettingJsonData::class.java).data.orEmpty()
            .flatMap { project -> project.segments.orEmpty().map { (project.projectKey to it.segmentKey) to it } }
            .toMap()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Known keys in arrival order. */
    private val keys = LinkedHashMap<String, Entry>()
    private var lastTid = 0L

    private class Entry(val sid: String, val aid: String, var active: Boolean, var seen: Long)

    /** The port the server listens on. */
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    /** Starts serving. */
    fun start() = apply { server.start() }

    /** Stops at once. */
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), StandardCharsets.UTF_8) }
        when {
            path.endsWith("nf-setting.json") -> {
                log("settings $path", 200)
                answer(exchange, 200, "application/json", settingJson)
            }
            path == "/ts.wseq" -> queue(exchange, query)
            path.startsWith("/vwr-page/") && path.endsWith("/index.html") -> waitingRoom(exchange, query)
            else -> answer(exchange, 404, "text/plain", "not found")
        }
    }

    private fun queue(exchange: HttpExchange, query: Map<String, String>) {
        val opcode = query["opcode"]
        var key = query["key"].orEmpty()
        val code = when (opcode) {
            "5101" -> {
                key = newKey(query["sid"].orEmpty(), query["aid"].orEmpty(), query["user_data"].orEmpty(), exchange)
                check(key)
            }
            "5002" -> check(key)
            "5004" -> {
                keys.remove(key)
                200
            }
            else -> return answer(exchange, 400, "text/plain", "unknown opcode $opcode")
        }
        log("$opcode ${keys[key]?.let { "${it.sid}/${it.aid}" } ?: "-"}", code)
        val body = "$code:key=${if (code == 500) "" else key}&sticky=${query["sticky"] ?: "stub$port"}" +
            "&vwr_type=${if (code == 201) "wait" else ""}&ip=${server.address.address.hostAddress}&port=$port"
        answer(exchange, 200, "text/plain", body)
    }

    private fun waitingRoom(exchange: HttpExchange, query: Map<String, String>) {
        val key = query["nf_key"].orEmpty()
        val code = check(key)
        log("waiting room", code)
        when (code) {
            200 -> {
                val back = query["nf_rdu"].orEmpty()
                val added = listOf("nf_key", "nf_pjk", "nf_smk", "nf_stk")
                    .joinToString("&") { "$it=${URLEncoder.encode(query[it].orEmpty(), StandardCharsets.UTF_8)}" }
                exchange.responseHeaders.add("Location", back + (if ('?' in back) "&" else "?") + added)
                answer(exchange, 302, "text/plain", "")
            }
            201 -> {
                val entry = keys.getValue(key)
                val place = waiting(entry.sid, entry.aid).indexOf(entry) + 1
                answer(exchange, 200, "text/html",
                    "<html><head><meta http-equiv=\"refresh\" content=\"2\"><title>Waiting room</title></head>" +
                        "<body><p>You are number $place in line. This page reloads by itself.</p></body></html>")
            }
            else -> answer(exchange, 500, "text/plain", "the entry key is not valid")
        }
    }

    /** A key token that NetFunnelCrypto.setToken reads back with the same secret key. */
    private fun newKey(sid: String, aid: String, userData: String, exchange: HttpExchange): String {
        val now = System.currentTimeMillis() / 1000
        val fields = listOf(++lastTid, now, now, now, exchange.remoteAddress.address.hostAddress, userData,
            "stub", sid, aid, 0, 0, 0, 0)
        return NetFunnelCrypto().setUserDataEncrypt(secretKey, fields.joinToString(","))
    }

    /**
     * Answers 200 for an active key and 201 for a waiting one, admitting it when its turn has come
     * and a slot is free; a key that decodes but is not known enters as a new one; 500 for a key
     * that does not decode.
     */
    private fun check(key: String): Int {
        val token = NetFunnelCrypto()
        if (key.isEmpty() || token.setToken(secretKey, key, false) != 0) return 500
        val now = System.currentTimeMillis()
        keys.values.removeIf { now - it.seen > segment(it.sid, it.aid).getPassedUserTimeout() * 1000L }
        val entry = keys.getOrPut(key) { Entry(token.getServiceId().orEmpty(), token.getActionID().orEmpty(), false, now) }
        entry.seen = now
        if (!entry.active) {
            val free = (segment(entry.sid, entry.aid).maxInflow ?: 0) - active(entry.sid, entry.aid)
            entry.active = waiting(entry.sid, entry.aid).indexOf(entry) < free
        }
        return if (entry.active) 200 else 201
    }

    private fun segment(sid: String, aid: String) = segments[sid to aid] ?: BasicSegmentJsonData()

    private fun active(sid: String, aid: String) = keys.values.count { it.sid == sid && it.aid == aid && it.active }

    private fun waiting(sid: String, aid: String) = keys.values.filter { it.sid == sid && it.aid == aid && !it.active }

    private fun log(asked: String, code: Int) {
        println("[stub] $asked -> $code (active ${keys.values.count { it.active }}, waiting ${keys.values.count { !it.active }})")
    }

    private fun answer(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/** A system property, else the environment variable of the same name in capitals with '_' for '.', else [default]. */
fun setting(name: String, default: String): String =
    System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')) ?: default

/** Starts the stand-in on `nf.stub.port` (8090) with `nf.secretKey` and `nf.stub.setting`. */
fun main() {
    val stub = NetFunnelStubServer(
        setting("nf.stub.port", "8090").toInt(),
        setting("nf.secretKey", STUB_SECRET_KEY),
        Path.of(setting("nf.stub.setting", "stubs/nf-setting.json"))
    ).start()
    println("[stub] queue, settings and waiting room on http://127.0.0.1:${stub.port}")
}
