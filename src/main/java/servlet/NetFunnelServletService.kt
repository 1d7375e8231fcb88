/*
 * Adapts one servlet request and response pair to the operations of NetFunnelServletServiceImpl:
 * cookies, headers, one request attribute, redirects, client IP, method and full URL. Cookie
 * values are URL-encoded as UTF-8 on write and decoded on read, so setCookie and getCookie
 * round-trip arbitrary text. Incoming cookies are read once, lazily, into a map shared by
 * getCookie and isExistsCookie; cookies added to the response are not seen there.
 */
package servlet

import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class NetFunnelServletService(
    private val request: HttpServletRequest,
    private val response: HttpServletResponse
) : NetFunnelServletServiceImpl {

    companion object {
        private const val TARGET_SEGMENT_KEY = "nf_target_segment"
    }

    /**
     * Computed once from the request scheme; sets the Secure flag on every cookie written here.
     */
    private val isSecure = request.scheme.equals("https", ignoreCase = true)

    private val cookies: Map<String, String> by lazy {
        // A null cookie array yields an empty map; for duplicate names, associate keeps the last.
        request.cookies?.associate { it.name to it.value } ?: emptyMap()
    }

    override fun setCookie(name: String, value: String?, lifetimeSeconds: Int, domain: String?) {
        val encodedValue = encodeUtf8(value ?: "")
        val cookie = Cookie(name, encodedValue).apply {
            secure = this@NetFunnelServletService.isSecure
            maxAge = lifetimeSeconds
            path = "/"
            domain?.takeIf { it.isNotBlank() }?.let { this.domain = it }
        }
        response.addCookie(cookie)
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0")
    }

    override fun redirect(location: String) {
        try { response.sendRedirect(location) } catch (e: Exception) {}
    }

    override fun getCookie(name: String): String {
        return URLDecoder.decode(cookies[name] ?: "", StandardCharsets.UTF_8)
    }

    override fun extractIp(): String {
        val xff = request.getHeader("X-Forwarded-For") ?: return request.remoteAddr ?: ""
        return xff.split(',').firstOrNull()?.trim() ?: ""
    }

    override fun isExistsCookie(name: String): Boolean {
        return cookies.containsKey(name)
    }

    override fun setAttribute(nfSegmentKey: String) {
        // Stored under one fixed key, so getAttribute reads it back for the rest of this request.
        request.setAttribute(TARGET_SEGMENT_KEY, nfSegmentKey)
    }

    override fun getAttribute(nfSegmentKey: String): String {
        return (request.getAttribute(TARGET_SEGMENT_KEY) as? String) ?: ""
    }

    override fun addHeader(name: String, value: String) {
        response.addHeader(name, value)
    }

    override fun getHeader(name: String): String? = request.getHeader(name)

    private fun encodeUtf8(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)

    override fun getMethod(): String = request.method

    override fun getAcceptHeader(): String? = request.getHeader("Accept")

    override fun getRequestUrl(): String {
        val queryString = request.queryString
        return "${request.requestURL}${if (queryString != null) "?$queryString" else ""}"
    }

}
