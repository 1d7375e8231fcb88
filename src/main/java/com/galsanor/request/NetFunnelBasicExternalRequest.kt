package com.galsanor.request

import ch.qos.logback.classic.LoggerContext

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URI
import java.util.Optional

import org.slf4j.LoggerFactory

import request.NetFunnelExternalRequest
import request.NetFunnelOptionalTypeAdapter

import utils.NetFunnelInitialize

// 한 번의 HTTP 요청을 수행하는 기본 외부 요청 객체 (재시도는 하위 클래스가 담당)
open class NetFunnelBasicExternalRequest(
    config: NetFunnelInitialize,
    private val networkTimeout: Int,
    retryCount: Int
) : NetFunnelExternalRequest {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log = loggerContext.getLogger(NetFunnelBasicExternalRequest::class.java).apply {
        level = config.logLevel
    }

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Optional::class.java, NetFunnelOptionalTypeAdapter<Any>(config))
        .create()

    /**
     * Sends one GET to [url], with [header] ("Name: value") when it is not null.
     * @return the body as is when [type] is String, otherwise parsed into [type]; null on any
     * failure or non-2xx answer.
     */
    override fun <T> getRequest(url: String, header: String?, type: Type): T? {
        return request(url, "GET", header, type, null)
    }

    /**
     * Sends one POST of [body] to [url].
     * @return as [getRequest].
     */
    override fun <T> postRequest(url: String, type: Type, body: String): T? {
        return request(url, "POST", null, type, body)
    }

    private fun <T> request(url: String, method: String, header: String?, type: Type, body: String?): T? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = networkTimeout
                readTimeout = networkTimeout
                header?.split(":", limit = 2)?.takeIf { it.size == 2 }?.let {
                    setRequestProperty(it[0].trim(), it[1].trim())
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                log.warn("[NetFUNNEL] $method $url answered $status")
                return null
            }
            val text = connection.inputStream.use { String(it.readBytes()) }
            @Suppress("UNCHECKED_CAST")
            (if (type == String::class.java) text else gson.fromJson<T>(text, type)) as T?
        } catch (e: Exception) {
            log.error("[NetFUNNEL] $method $url Exception : $e")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
