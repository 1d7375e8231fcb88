/*
 * Declares the request and response operations, covering cookies, headers, a request attribute,
 * redirect, client IP, method and URL, that NetFunnelServletService implements over a servlet
 * request and response.
 */
package servlet

interface NetFunnelServletServiceImpl {
    fun setCookie(name: String, value: String?, lifetimeSeconds: Int, domain: String?)
    fun redirect(location: String)
    fun getCookie(name: String): String
    fun extractIp(): String
    fun isExistsCookie(name: String): Boolean
    fun setAttribute(nfSegmentKey: String)
    fun getAttribute(nfSegmentKey: String): String
    fun addHeader(name: String, value: String)
    fun getHeader(name: String): String?
    fun getMethod(): String
    fun getAcceptHeader(): String?
    fun getRequestUrl(): String
}
