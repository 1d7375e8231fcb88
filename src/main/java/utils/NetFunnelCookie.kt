/*
 * Reads one named value out of a raw Cookie request header. cookieExisting wraps getCookieValue,
 * turning an empty value or any thrown exception into null and logging at the level set by config.
 */
package utils

import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

class NetFunnelCookie(private val config: NetFunnelInitialize) {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log = loggerContext.getLogger(NetFunnelCookie::class.java).apply {
        this.level = config.logLevel
    }

    fun cookieExisting(cookieHeader: String?, cookieName: String): String? {
        return try {
            log.info("[NetFUNNEL] Cookie Existing")
            getCookieValue(cookieHeader, cookieName).takeIf { !it.isNullOrEmpty() }
        } catch (e: Exception) {
            log.error("[NetFUNNEL] Cookie Existing Exception : $e")
            null
        }
    }

    fun getCookieValue(cookieHeader: String?, targetName: String): String? {
        if (cookieHeader.isNullOrEmpty()) return null

        // The first trimmed pair starting with name= wins, and the value is everything after its
        // first equals sign, so "a=1; sid=x=y" with sid gives "x=y".
        return cookieHeader.split(";")
            .map { it.trim() }
            .find { it.startsWith("$targetName=") }
            ?.substringAfter("=")
    }
}
