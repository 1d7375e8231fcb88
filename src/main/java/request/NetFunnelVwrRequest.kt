package request

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import com.galsanor.response.NetFunnelResponse
import org.slf4j.LoggerFactory
import utils.NetFunnelInitialize
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Class responsible for sending NetFunnel virtual room request
 *
 * @property projectKey Unique project identifier for NetFunnel.
 * @property segmentKey Segment key for virtual room classification.
 * @param nfResponse Optional NetFunnel response data for virtual room requests.
 * @param requestUrl Default request URL before redirection.
 * @param userData Optional user-defined data for customization.
 */
class NetFunnelVwrRequest(
    config: NetFunnelInitialize,
    private val projectKey: String,
    private val segmentKey: String,
    nfResponse: NetFunnelResponse? = null,
    requestUrl: String,
    userData: String? = null,
) {

    val loggerContext: LoggerContext
    private val log: Logger

    // Key for virtual room request
    private val nfKey: String = nfResponse?.key ?: ""

    /// Default redirect URL
    private val redirectUrl = requestUrl

    /// Server URL for requesting virtual room
    private val serverUrl = config.serverUrl

    /// Sticky key
    private val sticky: String = nfResponse?.sticky ?: ""

    /// Virtual room type
    private val virtualRoomType: String = nfResponse?.vwrType ?: ""

    /// User data for the virtual room request
    private val userData = userData ?: ""

    /// Return key flag
    private val returnKey = config.returnKey


    init {
        this.loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        this.log = this.loggerContext.getLogger(NetFunnelVwrRequest::class.java)

        this.log.setLevel(config.logLevel)
    }
    
    // Encodes a string for use in a URL query; returns the input unchanged on failure
    fun encode(value: String): String {
        return try {
        URLEncoder.encode(value, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            log.error("[NetFUNNEL] NetFunnelVwrRequest Encode Error: $e")
            value
        }
    }

    // function to create the request parameter for the virtual room request
    fun requestParameter(): String {
        // Produces a query without a leading '?', in a fixed parameter order starting with nf_rdu.
        val urlString = StringBuilder()

        urlString.append("nf_rdu=${encode(redirectUrl)}")
        // Only the two URLs and userData are encoded. Keys, sticky and room type are inserted as
        // is, so they must already be query-safe, since an '&' or '=' in them changes how the
        // query splits.
        urlString.append("&nf_pjk=${projectKey}")
        urlString.append("&nf_smk=${segmentKey}")
        urlString.append("&nf_vrt=${virtualRoomType}")
        urlString.append("&nf_url=${encode(serverUrl)}")
        urlString.append("&nf_key=${nfKey}")
        urlString.append("&nf_stk=${sticky}")
        urlString.append("&nf_rtk=${returnKey}")
        // nf_udt is left out entirely when userData was null or empty.
        if (userData.isNotEmpty()) {
            urlString.append("&nf_udt=${encode(userData)}")
        }

        return urlString.toString()
    }
}
