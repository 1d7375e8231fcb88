/*
 * Gates each HTML page request through a remote waiting-room queue by keeping one key cookie per
 * project and segment, asking the queue server to issue, renew or return that key, and then either
 * letting the request continue or redirecting the browser to a waiting page. run() first drops
 * requests by method, Accept header and user agent. Requests carrying queue query parameters store
 * the key in a cookie and redirect to the clean URL; all others load remote settings, match the
 * URL to a project and segment, and go through handleTrigger. handleKeyResponse maps server codes
 * to cookie writes, deletions and redirects, where true means continue and false means a redirect
 * was sent. The cookie value is the key, optionally followed by "&" and the sticky value.
 */
import ch.qos.logback.classic.LoggerContext
import com.galsanor.response.NetFunnelResponse
import com.galsanor.utils.NetFunnelCrypto
import java.math.BigDecimal
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.jar.Manifest
import org.slf4j.LoggerFactory
import request.NetFunnelCoreRequest
import request.NetFunnelQueryString
import request.NetFunnelRetryBasicExternalRequest
import request.NetFunnelVwrRequest
import rule.NetFunnelParser
import servlet.NetFunnelServletServiceImpl
import settings.NetFunnelSettingLoader
import settings.SettingJsonData
import utils.NetFunnelCookie
import utils.NetFunnelInitialize
import utils.NetFunnelRequirementValidator
import utils.NetFunnelUrlEncoderDecoder

/**
 * 넷펀넬 솔루션 연동(Redirect방식)
 **/
class Netfunnel(
    private val config: NetFunnelInitialize, // 설정 정보
    private val servletService: NetFunnelServletServiceImpl, // 사용하는 언어의 요청과 응답 정보
    private val chkEnterTm: BigDecimal? = BigDecimal.ZERO, // (선택):대기열 진입시간 확인 기준 / 0: 진입시간 비교 안함 / 0보다 크면 키의 시간이 이 값보다 작을 때 재진입
    private val userData: String? = "" // 세션아이디, 사용자아이디 등의 값을 입력 (오너십확인) - 키에 담긴 값과 현재 값이 다른경우 재진입
) : NetFunnelService {


    /**
     * Casts the SLF4J factory to Logback's LoggerContext so the per-instance level can be taken
     * from config.logLevel; this relies on Logback being the bound SLF4J backend.
     */
    private val logger = LoggerFactory.getILoggerFactory().let {
        (it as LoggerContext).getLogger(Netfunnel::class.java).also { logger ->
            logger.level = config.logLevel
        }
    }

    /**
     * State here is shared by every Netfunnel instance in the process, not per request.
     */
    companion object {
        private const val NF_KEY_BASIC_PREFIX = "_nf_key"
        private const val NF_REDIRECTED_PREFIX = "_nf_redirected"
        private const val NF_REDIRECTED_PREFIX_KEY = "_Quill"
        /**
         * loader, cachedSetting and loaded are written only by loadSettingOnce and read by
         * returnTicket through it.
         */
        private var loader: NetFunnelSettingLoader? = null
        private var cachedSetting: SettingJsonData? = null
        private var loaded = false
        /**
         * Loads settings until the first success and then serves the cached copy; a failed load
         * leaves loaded false, so the next call tries again and returns null meanwhile.
         */
        fun loadSettingOnce(config: NetFunnelInitialize): SettingJsonData? {
            if (!loaded) {
                loader = NetFunnelSettingLoader(
                    NetFunnelRetryBasicExternalRequest(config, config.networkTimeout, config.retryCount)
                )
                // On a false return cachedSetting keeps its previous value, which is null before
                // any success.
                if (loader!!.load(config.settingUrl)) {
                    cachedSetting = loader!!.loadData
                    loaded = true
                }
            }
            return cachedSetting
        }

        /**
         * Reads the Profile attribute of the manifest and falls back to "staging" when the
         * manifest is missing, the attribute is absent or reading throws.
         */
        fun getProfile(): String = try {
            NetFunnelInitialize.openOwnManifest()?.use { inputStream ->
                Manifest(inputStream).mainAttributes.getValue("Profile")
            } ?: "staging"
        } catch (e: Exception) {
            "staging"
        }

        /**
         * Same fallback pattern as getProfile, with "Tokyo" as the default Region.
         */
        fun getRegion(): String = try {
            NetFunnelInitialize.openOwnManifest()?.use { inputStream ->
                Manifest(inputStream).mainAttributes.getValue("Region")
            } ?: "Tokyo"
        } catch (e: Exception) {
            "Tokyo"
        }
    }


    /**
     * 넷펀넬 트랜잭션 시작
     */
    override fun run(): Boolean {

        // Both values are read from the manifest again on every run call.
        logger.info("getProfile() : ${getProfile()}")
        logger.info("getRegion() : ${getRegion()}")

        // Config 유효성 검증
        if (!NetFunnelRequirementValidator.validate(config)) {
            logger.warn("[NetFUNNEL] Config validation failed")
            // true always means the caller should go on serving the page.
            return true // 검증 실패 시에도 프로그램 계속 진행 허용
        }

        // 1. 제외 대상 확인: HTTP 메서드
        val method = servletService.getMethod().uppercase()
        // These methods bypass the queue entirely.
        if (method == "OPTIONS" || method == "HEAD") {
            logger.info("[NetFUNNEL] Skipped due to HTTP method: $method")
            return true
        }

        // 2. 제외 대상 확인: Accept 헤더가 HTML 요청이 아닌 경우
        val accept = servletService.getAcceptHeader()
        if (accept != null && !accept.contains(
                "text/html",
                ignoreCase = true
            )
        ) {
            logger.info("[NetFUNNEL] Skipped due to Accept header: $accept")
            return true
        }

        // 3. 제외 대상 확인: 굿봇 (Good Bot) 확인
        if (config.goodBots.isNotEmpty()) {
            // A missing User-Agent becomes "", which isGoodBot never treats as a bot.
            val userAgent = servletService.getHeader("User-Agent") ?: ""
            if (isGoodBot(userAgent, config.goodBots)) {
                logger.info("[NetFUNNEL] GoodBot detected, skipping")
                return true
            }
        }

        // 4. URL 디코딩
        val safeRequestUrl = NetFunnelUrlEncoderDecoder(config).decode(servletService.getRequestUrl())

        // 5. 쿼리스트링 파싱
        val query = NetFunnelQueryString(config, safeRequestUrl)

        // 6. 쿼리 파라미터 매칭 여부 확인
        return if (query.match()) {
            // 쿼리 파라미터 처리 로직
            logger.info("[NetFUNNEL] Query parameter match")
            // A match means the request carries queue parameters on its URL.
            handleQueryParameter(query)
        } else {
            // 설정 처리 로직
            logger.info("[NetFUNNEL] No query match, processing rules")
            // The type code flows down to handleKeyResponse, where only "5002" and "5004" change
            // behaviour; "5101" takes the default paths.
            handleWithRuleSetting("5101")
        }
    }

    /**
     * Handle Query Parameter
     */
    private fun handleQueryParameter(query: NetFunnelQueryString): Boolean {
        // The queue parameters are stripped so the final redirect lands on the plain page URL.
        val requestUrl = query.removeQuery(servletService.getRequestUrl())
        val (netfunnelKey, projectKey, segmentKey) = Triple(query.getNetFunnelKey(), query.getProjectKey(), query.getSegmentKey())

        // Without both project and segment the parameters are ignored and normal rule matching
        // runs.
        if (projectKey.isNullOrEmpty() || segmentKey.isNullOrEmpty()) {
            return handleWithRuleSetting("5101")
        }

        // Cookie name joins prefix, project and segment, e.g. project p1 and segment s1 give
        // "_nf_key&p1&s1".
        val name = "$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey"

        // The check above already guarantees both keys are present, so this branch is taken only
        // when the queue key is empty; it redirects without storing a cookie.
        if (!projectKey.isNullOrEmpty() && !segmentKey.isNullOrEmpty() && netfunnelKey.isNullOrEmpty()) {
            // 이탈처리
            servletService.redirect(requestUrl)
            return true
        }

        // The sticky value is appended after "&" so decodeCookieValue can split it off later.
        val value = buildCookieValue(netfunnelKey, query.getSticky())
        setCookie(name, value)
        // Marks the next request as coming back from the waiting page; handleTrigger consumes this
        // flag.
        setCookie(NF_REDIRECTED_PREFIX, "true")

        servletService.redirect(requestUrl)
        return true
    }

    /**
     * Setting 규칙을 적용하여 처리
     * @param type 요청 유형 코드
     */
    private fun handleWithRuleSetting(type: String): Boolean {
        // Used to look up the raw Cookie header by name.
        val cookie = NetFunnelCookie(config)

        // A fresh loader is built on every call, so run fetches settings per request, unlike
        // returnTicket.
        val setting = NetFunnelSettingLoader(
            NetFunnelRetryBasicExternalRequest(
                config,
                config.networkTimeout,
                config.retryCount
            )
        )

        // If settings cannot be loaded the request is let through.
        if (!setting.load(config.settingUrl)) return true

        val result = NetFunnelParser(config)
            .settingDataParser(setting.loadData, servletService.getRequestUrl()) ?: run {
            // No matching rule for the URL means the request continues unqueued.
            return logAndReturn("[NetFUNNEL] No match for request URL: ${servletService.getRequestUrl()}")
        }

        // EXPIRE_COOKIE case
        if (result.cookies.isNotEmpty()) {
            logger.info("[NetFUNNEL] Expiring old cookies")
            result.cookies.forEach {
                servletService.addHeader("Set-Cookie", "$it=; Max-Age=0; Path=/")
            }
            return true
        }

        // Only requests that matched a trigger reach the key logic.
        return handleTrigger(result, cookie, type)
    }

    /**
     * 트리거 조건 처리
     */
    private fun handleTrigger(
        result: NetFunnelParser.MatchResult,
        cookie: NetFunnelCookie,
        type: String
    ): Boolean {
        // A match without triggers continues unqueued.
        val triggers = result.triggers ?: return true

        val projectKey = triggers.matchedProjectKey
        val segmentKey = triggers.matchedSegmentKey

        val coreRequest = createCoreRequest()

        // Both lookups read the same raw Cookie header.
        val nfRedirected = cookie.cookieExisting(servletService.getHeader("Cookie"), NF_REDIRECTED_PREFIX)

        val rawCookie = cookie.cookieExisting(
            servletService.getHeader("Cookie"),
            "$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey"
        )

        // A missing cookie yields (null, null).
        val (netFunnelKey, sticky) = decodeCookieValue(rawCookie)

        var bSkip = false
        // The redirect flag is deleted at once, so only the first request after returning from the
        // waiting page can skip the server call.
        if (!nfRedirected.isNullOrEmpty()
            && nfRedirected == "true"
        ) {
            deleteCookie(NF_REDIRECTED_PREFIX)
            bSkip = true
        }
        // No stored key always means a new key request, even when the redirect flag was set.
        if (netFunnelKey.isNullOrEmpty()) {
            return requestNewKey(coreRequest, projectKey, segmentKey, type)
        }

        // Check if key is valid
        val token = NetFunnelCrypto()
        // Loads the stored key with the configured secret so its time and identity fields can be
        // checked.
        token.setToken(config.secretKey, netFunnelKey, false)

        // When chkEnterTm is null this whole block of checks is skipped.
        chkEnterTm?.let { chkTime ->
            if (token.checkerTm <= BigDecimal.ONE) {
                return requestRenewKey(coreRequest, projectKey, segmentKey, netFunnelKey, sticky, type)
            }
            // Any mismatch of segment, project or userData, or an entry time under the threshold,
            // discards the key; e.g. chkEnterTm 100 with checkerTm 50 requests a new key, while
            // chkEnterTm 0 disables the time comparison.
            if (!token.isActionId(segmentKey)
                || !token.isServiceId(projectKey)
                || token.userData != userData
                || (chkTime > BigDecimal.ZERO && token.checkerTm < chkTime)
            ) {
                return requestNewKey(coreRequest, projectKey, segmentKey, type)
            }
        }

        // A request returning from the waiting page with a key that passed the checks proceeds
        // without contacting the server.
        if (bSkip) {
            return true
        }

        // Handle key expiration logic
        if (shouldRenewKey(netFunnelKey)) {
            // Expired keys (checkerTm at or below zero) are renewed.
            return requestRenewKey(coreRequest, projectKey, segmentKey, netFunnelKey, sticky, type)
        } else if (netFunnelKey.isNullOrEmpty()) {
            return requestNewKey(coreRequest, projectKey, segmentKey, type)
        } else {
            return requestRenewKey(coreRequest, projectKey, segmentKey, netFunnelKey, sticky, type)
        }
    }

    /**
     * Checks if the key is empty or expired
     */
    private fun shouldRenewKey(netFunnelKey: String?): Boolean {
        // A null or empty key counts as needing renewal.
        if (netFunnelKey.isNullOrEmpty()) return true
        val token = NetFunnelCrypto()
        token.setToken(config.secretKey, netFunnelKey, false)
        return token.checkerTm <= BigDecimal.ZERO
    }

    /**
     * 새로운 키 요청
     */
    private fun requestNewKey(
        coreRequest: NetFunnelCoreRequest,
        projectKey: String,
        segmentKey: String,
        type: String
    ): Boolean {
        // userData is sent so the issued key carries it for the ownership check in handleTrigger.
        val res = coreRequest.newKey(config.serverUrl, projectKey, segmentKey, userData)
        return handleKeyResponse(res, projectKey, segmentKey, type)
    }

    /**
     * 기존 키 갱신 요청
     */
    private fun requestRenewKey(
        coreRequest: NetFunnelCoreRequest,
        projectKey: String,
        segmentKey: String,
        netFunnelKey: String?,
        sticky: String?,
        type: String
    ): Boolean {
        // Renewal sends the existing key and sticky value rather than identity data.
        val res = coreRequest.reNewKey(config.serverUrl, netFunnelKey, sticky)
        return handleKeyResponse(res, projectKey, segmentKey, type)
    }

    /**
     * 기존 키 return 요청
     */
    private fun requestReturnKey(
        coreRequest: NetFunnelCoreRequest,
        projectKey: String,
        segmentKey: String,
        netFunnelKey: String?,
        sticky: String?
    ): Boolean {
        // Type "5004" keeps a successful return from triggering another return.
        val res = coreRequest.returnKey(config.serverUrl, netFunnelKey, sticky)
        return handleKeyResponse(res, projectKey, segmentKey, "5004")
    }

    /**
     * Handles response from key acquisition or renewal
     */
    private fun handleKeyResponse(
        res: NetFunnelResponse?,
        projectKey: String,
        segmentKey: String,
        type: String
    ): Boolean {
        logger.info("[NetFUNNEL] project=$projectKey, segment=$segmentKey response: ${res?.code}")
        // A null response lets the request continue.
        if (res == null) return true

        // Codes not listed below also let the request continue.
        when (res.code) {
            "200" -> {
                logger.info("[NetFUNNEL] Key issued successfully: project=$projectKey, segment=$segmentKey")
                // With returnKey enabled the fresh key is returned immediately, and the cookie is
                // still written afterwards.
                if (config.returnKey && type != "5004") {
                    requestReturnKey(createCoreRequest(), projectKey, segmentKey, res.key, res.sticky)
                }
                // The key is URL-encoded before joining; decodeCookieValue decodes the whole value
                // before splitting on "&".
                setCookie(
                    "$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey",
                    buildCookieValue(URLEncoder.encode(res.key, StandardCharsets.UTF_8), res.sticky)
                )
                return true
            }

            "201", "202" -> {
                // Still waiting: the key is kept so the waiting page and later requests can
                // continue with it, then the browser is sent away.
                logger.info("[NetFUNNEL] Key Continue: project=$projectKey, segment=$segmentKey")
                setCookie(
                    "$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey",
                    buildCookieValue(URLEncoder.encode(res.key, StandardCharsets.UTF_8), res.sticky)
                )
                redirectToVwr(projectKey, segmentKey, res)
                return false
            }

            "300", "303" -> {
                logger.info("[NetFUNNEL] Key removed due to response: project=$projectKey, segment=$segmentKey")
                // The key cookie is removed and the page is served.
                deleteCookie("$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey")
                return true
            }

            "301", "302" -> {
                logger.info("[NetFUNNEL] Key Continue: project=$projectKey, segment=$segmentKey")
                // Unlike 201 and 202, the key cookie is removed before redirecting.
                deleteCookie("$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey")
                redirectToVwr(projectKey, segmentKey, res)
                return false
            }

            "500", "501", "505", "506", "507" -> {
                logger.info("[NetFUNNEL] Key Error: project=$projectKey, segment=$segmentKey")
                // Only type "5002" retries with a new key and then reports a redirect; other types
                // clear the cookie and continue.
                if (type == "5002") {
                    requestNewKey(createCoreRequest(), projectKey, segmentKey, "5101")
                    return false
                } else {
                    deleteCookie("$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey")
                    return true
                }
            }

            else -> return true
        }
    }


    /**
     * Redirect to VWR page
     */
    private fun redirectToVwr(
        projectKey: String,
        segmentKey: String,
        res: NetFunnelResponse
    ) {
        // Builds the waiting-page query from the key response, the original URL and userData.
        val query = NetFunnelVwrRequest(
            config,
            projectKey, segmentKey, res, servletService.getRequestUrl(),userData
        ).requestParameter()
        // The query is appended after "?", so vwrPageUrl is expected to carry no query of its own.
        servletService.redirect(config.vwrPageUrl + "?" + query)
    }

    /**
     * Create core request object
     */
    private fun createCoreRequest(): NetFunnelCoreRequest {
        // Each call creates a new retrying client using the configured timeout and retry count.
        return NetFunnelCoreRequest(
            config,
            NetFunnelRetryBasicExternalRequest(config, config.networkTimeout, config.retryCount)
        )
    }

    /**
     * Decode cookie value into key and sticky
     */
    private fun decodeCookieValue(cookie: String?): Pair<String?, String?> {
        if (cookie == null) return Pair(null, null)
        // Decodes the whole value, then splits on "&": "abc&s1" gives ("abc", "s1"), "abc" gives
        // ("abc", null), and any parts after the second are ignored.
        val decoded = URLDecoder.decode(cookie, StandardCharsets.UTF_8)
        val parts = decoded.split("&")
        return Pair(parts.getOrNull(0), parts.getOrNull(1))
    }

    /**
     * Build cookie value with key and sticky
     */
    private fun buildCookieValue(netFunnelKey: String?, sticky: String?): String {
        return buildString {
            append(netFunnelKey)
            // An empty sticky adds no separator, so decoding later yields a null sticky.
            if (!sticky.isNullOrEmpty()) append("&").append(sticky)
        }
    }

    /**
     * Set a cookie for the browser
     */
    private fun setCookie(name: String, value: String?) {
        // Max age is 24*60*60 = 86400 seconds, one day; an empty configured domain is passed as
        // null.
        servletService.setCookie(name, value, 24 * 60 * 60, config.cookieDomain.takeIf { it.isNotEmpty() })
    }

    /**
     * Delete a cookie from the browser
     */
    private fun deleteCookie(name: String) {
        // Deletion reuses setCookie with an empty value, max age 0 and the same domain rule, so it
        // targets the cookie that setCookie wrote.
        servletService.setCookie(name, "", 0, config.cookieDomain.takeIf { it.isNotEmpty() })
    }


    /**
     * Log warning and return true
     */
    private fun logAndReturn(message: String): Boolean {
        // Used where a lookup failure should be logged but must not block the request.
        logger.warn(message)
        return true
    }

    /**
     * Check if request is from a "good bot"
     */
    private fun isGoodBot(userAgent: String?, goodBots: List<String>): Boolean {
        // An empty or null user agent is never a bot.
        if (userAgent.isNullOrEmpty()) return false
        return try {
            // Case-insensitive substring match, e.g. "Googlebot" matches "Mozilla/5.0 (compatible;
            // googlebot/2.1)".
            goodBots.any { userAgent.contains(it, ignoreCase = true) }
        } catch (e: Exception) {
            logger.warn("[NetFUNNEL] Error in isGoodBot: ${e.message ?: "Unknown error"}")
            false
        }
    }

    /**
     * Generate redirected key string
     */
    @Suppress("unused")
    private fun getRedirectedKey(): String {
       val makeKey =  "${System.currentTimeMillis() / 1000}$NF_REDIRECTED_PREFIX_KEY"
        logger.info("[NetFUNNEL] makeKey: $makeKey")
        return makeKey
    }

    /**
     * Check if redirected key is expired (5 seconds)
     */
    @Suppress("unused")
    private fun isRedirectedKeyExpired(key: String): Boolean {
        val keyPart = key.substringBefore('_')
        val keyTimestamp = keyPart.toLongOrNull() ?: return true
        val currentTimestamp = System.currentTimeMillis() / 1000
        return currentTimestamp - keyTimestamp > 5
    }


    /**
     * Returns the key for the segment matching the current URL, using settings cached once per
     * process; it always returns true.
     */
    override fun returnTicket(): Boolean {
        val cookie = NetFunnelCookie(config)
        // A failed load gives null settings and, after parsing, usually an early true.
        val setting: SettingJsonData? = loadSettingOnce(config)
        val result = NetFunnelParser(config)
            .settingDataParser(setting, servletService.getRequestUrl())
            ?: return true
        // EXPIRE_COOKIE case
        if (result.cookies.isNotEmpty()) {
            logger.info("[NetFUNNEL] Expiring old cookies")
            result.cookies.forEach {
                servletService.addHeader("Set-Cookie", "$it=; Max-Age=0; Path=/")
            }
            return true
        }
        val triggers = result.triggers ?: return true
        val projectKey = triggers.matchedProjectKey
        val segmentKey = triggers.matchedSegmentKey
        val coreRequest = createCoreRequest()
        // Looks up the same cookie name that handleKeyResponse writes.
        val rawCookie = cookie.cookieExisting(
            servletService.getHeader("Cookie"),
            "$NF_KEY_BASIC_PREFIX&$projectKey&$segmentKey"
        )
        val (netFunnelKey, sticky) = decodeCookieValue(rawCookie)
        // The server's response is ignored, and a null key is still passed on.
        coreRequest.returnKey(config.serverUrl, netFunnelKey, sticky)
        return true
    }
}
