package request

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory
import utils.NetFunnelInitialize
import java.net.MalformedURLException
import java.net.URL

/**
 * Utility class for handling and managing NetFunnel query parameters in URLs.
 */
class NetFunnelQueryString(private val config: NetFunnelInitialize, requestUrl: String) {

    val loggerContext: LoggerContext
    private val log: Logger
    private val queryMap = mutableMapOf<String, String>() // Store query parameters as a dictionary

    companion object {
        private val queryParams = arrayOf("nf_key", "nf_pjk", "nf_smk", "nf_stk") // NetFunnel-specific query keys
    }

    init {
        this.loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        this.log = this.loggerContext.getLogger(NetFunnelQueryString::class.java)

        // Logback loggers are shared by name, so this level applies to every holder of the same
        // logger, and the most recently set level wins.
        this.log.setLevel(this.config.logLevel)


        // A malformed URL leaves the map empty, so match() returns false and every getter returns
        // null.
        getUrl(requestUrl)?.let { url -> saveQuery(url) }
    }

    /**
     * Converts a request URL string to a URL object.
     * @param requestUrl URL string.
     * @return URL object if valid; otherwise null.
     */
    private fun getUrl(requestUrl: String): URL? {
        return try {
            URL(requestUrl)
        } catch (e: MalformedURLException) {
            null
        }
    }

    /**
     * Checks if any registered query parameters exist in the stored query map.
     *
     * @return True if one of the query parameters exists; otherwise false.
     */
    fun match(): Boolean {
        // True even for an empty value ("nf_key=" is stored as ""), but false for a bare "nf_key"
        // with no '='.
        return queryParams.any { queryMap.containsKey(it) }
    }

    /**
     * Returns the NetFunnel key value stored in the query string.
     */
    fun getNetFunnelKey(): String? {
        return queryMap["nf_key"]
    }

    /**
     * Returns the NetFunnel segment key value stored in the query string.
     */
    fun getSegmentKey(): String? {
        return queryMap["nf_smk"]
    }

    /**
     * Returns the NetFunnel project key value stored in the query string.
     */
    fun getProjectKey(): String? {
        return queryMap["nf_pjk"]
    }

    /**
     * Returns the NetFunnel sticky value stored in the query string.
     */
    fun getSticky(): String? {
        return queryMap["nf_stk"]
    }

    /**
     * Returns the NetFunnel port value stored in the query string.
     */

    fun getPort(): String? {
        // "nf_port" is not in queryParams, so it neither makes match() true nor is stripped by
        // removeQuery().
        return queryMap["nf_port"]
    }

    /**
     * Removes all NetFunnel query parameters from the request URL.
     *
     * @return The URL string without NetFunnel query parameters.
     */
    fun removeQuery(requestUrl: String): String {
        // A malformed URL yields "", not the input.
        val baseUrl = getUrl(requestUrl) ?: return ""

        // Parse existing query parameters
        val currentQueryMap = mutableMapOf<String, String>()
        baseUrl.query?.split("&")?.forEach { queryItem ->
            val keyValue = queryItem.split("=", limit = 2)
            if (keyValue.isNotEmpty()) {
                currentQueryMap[keyValue[0]] = if (keyValue.size > 1) keyValue[1] else ""
            }
        }

        // Remove NetFunnel-specific query parameters
        val filteredQueryMap = currentQueryMap.filter { it.key !in queryParams }

        // Reconstruct the query string
        val remainingQuery =
            filteredQueryMap.entries.joinToString(separator = "&") { "${it.key}=${it.value}" }

        // Build the final URL
        val hostPort = if (baseUrl.port >= 0) ":${baseUrl.port}" else ""
        val queryPart = if (remainingQuery.isNotEmpty()) "?$remainingQuery" else ""

        log.info("[NetFUNNEL] Removing query for -> $requestUrl")

        // The port is written only when the URL gave one (port is -1 otherwise). User info and any
        // "#fragment" are not carried over.
        return "${baseUrl.protocol}://${baseUrl.host}$hostPort${baseUrl.path}$queryPart"

    }


    /**
     * Extracts NetFunnel-related query parameters from the provided URL and stores them in `queryMap`.
     * @param url Input URL object.
     */
    private fun saveQuery(url: URL) {
        log.info("[NetFUNNEL] Saving query for -> $url")
        url.query?.split("&")?.forEach { queryItem ->
            val keyValue = queryItem.split("=", limit = 2)
            if (keyValue.size > 1) {
                queryMap[keyValue[0]] = keyValue[1]
            }
        }
    }
}
