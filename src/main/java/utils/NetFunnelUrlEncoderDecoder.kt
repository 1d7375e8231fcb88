/*
 * Converts URL strings for transport and back. encode form-encodes the whole string as UTF-8,
 * returning the input if that throws; decode rebuilds an absolute URL with a Unicode host, the
 * port only when given, and a decoded path and query, logging and returning an empty string on
 * failure.
 */
package utils

import ch.qos.logback.classic.LoggerContext
import java.net.IDN
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.slf4j.LoggerFactory

class NetFunnelUrlEncoderDecoder(private val config: NetFunnelInitialize) {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log = loggerContext.getLogger(NetFunnelUrlEncoderDecoder::class.java).apply { this.level = config.logLevel }

    fun encode(url: String): String {
        return try {
            URLEncoder.encode(url, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            url
        }
    }

    fun decode(url: String): String {
        return try {
            val newUrl = URL(url)

            val protocol = newUrl.protocol
            val host = IDN.toUnicode(newUrl.host)
            val port = if (newUrl.port == -1) "" else ":${newUrl.port}"
            // Plus signs are escaped first because URLDecoder turns + into a space, so a path /a+b
            // stays /a+b.
            val path = URLDecoder.decode(newUrl.path.replace("+", "%2B"), StandardCharsets.UTF_8)
            val query = newUrl.query?.let { "?" + URLDecoder.decode(it, StandardCharsets.UTF_8) } ?: ""

            "$protocol://$host$port$path$query"
        } catch (e: Exception) {
            log.error("[NetFUNNEL] NetFunnel Url Encoder Decoder Exception : $e")
            ""
        }
    }
}
