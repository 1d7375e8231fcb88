package request

import ch.qos.logback.classic.LoggerContext

import com.galsanor.response.NetFunnelResponse
import com.galsanor.response.NetFunnelResponseImpl

import org.slf4j.LoggerFactory

import utils.NetFunnelInitialize
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// 비즈니스 로직에 대한 구체적인 정보를 포함하지 않는 기본적인 HTTP 통신을 수행하는 요청 객체
class NetFunnelCoreRequest(
    private val config: NetFunnelInitialize,
    private val externalRequest: NetFunnelExternalRequest
){
    /**
     * This cast throws ClassCastException unless the SLF4J binding is Logback.
     */
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log = loggerContext.getLogger(NetFunnelCoreRequest::class.java)

    /**
     * Logback shares loggers by name, so this level applies to every instance of this class.
     */
    init {
        // 기능 구동 간 수행 로그 레벨 조정
        log.level = config.logLevel
    }

    // 1. [Get] NetFUNNEL 서버로부터 새로운 Response를 가져오기 위한 요청 객체
    fun newKey(
        serverUrl: String,
        projectKey: String,
        segmentKey: String,
        userData: String?
    ): NetFunnelResponse? {
        // Setting de Url
        val newKeyUrl = "${serverUrl}/ts.wseq?opcode=5101&sid=${projectKey}&aid=${segmentKey}&user_data=${URLEncoder.encode(userData ?: "", StandardCharsets.UTF_8)}"

        // getRequest runs inside the try here, so any failure, transport included, returns null.
        return try{
            // A result that is not a String becomes null before reaching NetFunnelResponseImpl.
            val newKeyRes = externalRequest.getRequest(newKeyUrl, null, String::class.java) as? String
            log.info("[NetFUNNEL] New Key Request")
            NetFunnelResponseImpl(newKeyRes)
        }catch (e:Exception){
            log.error("[NetFUNNEL] New Key Request Exception : ${e}")
            null
        }
    }

    // 2. [Get] NetFUNNEL 서버로부터 재요청에 사용할 Response를 가져오기 위한 요청 객체
    fun reNewKey(
        serverUrl: String,
        prevKey: String?,
        prevSticky: String?
    ): NetFunnelResponse?{
        // Setting de Url
        var reNewKeyUrl = "${serverUrl}/ts.wseq?opcode=5002&key=${prevKey}"
        // Sticky is added only when it is neither null nor empty.
        if(!prevSticky.isNullOrEmpty())
            reNewKeyUrl += "&sticky=${prevSticky}"

        // This call is outside the try, so an exception from getRequest reaches the caller.
        val reNewKeyRes = externalRequest.getRequest(reNewKeyUrl, null, String::class.java) as? String
        return try{
            log.info("[NetFUNNEL] Re New Key Request")
            NetFunnelResponseImpl(reNewKeyRes)
        }catch (e:Exception){
            log.error("[NetFUNNEL] Re New Key Request Exception : ${e}")
            null
        }
    }

    // 3. [Get] NetFUNNEL 서버로 대기열 키를 파쇄 처리하기 위한 요청 객체
    fun returnKey(
        serverUrl: String,
        prevKey: String?,
        prevSticky: String?
    ): NetFunnelResponse?{
        // Setting de Url
        var returnKeyUrl = "${serverUrl}/ts.wseq?opcode=5004&key=${prevKey}"
        if(!prevSticky.isNullOrEmpty())
            returnKeyUrl += "&sticky=${prevSticky}"

        // This call is outside the try, so an exception from getRequest reaches the caller.
        val returnKeyRes = externalRequest.getRequest(returnKeyUrl, null, String::class.java) as? String
        return try{
            log.info("[NetFUNNEL] Return Key Request")
            NetFunnelResponseImpl(returnKeyRes)
        }catch (e:Exception){
            log.error("[NetFUNNEL] Return Key Request Exception : ${e}")
            null
        }
    }

}
