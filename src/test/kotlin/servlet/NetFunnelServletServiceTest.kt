/*
 * Checks that NetFunnelServletService.setCookie and getCookie undo each other for a value with '&'
 * and a space. The response proxy records each Cookie passed to addCookie, and the request proxy
 * hands that list back from getCookies, so the read sees exactly what was written.
 */
package servlet

import jakarta.servlet.http.Cookie
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals

class NetFunnelServletServiceTest {
    /**
     * A dynamic proxy of interface T that answers each call by method name; args is null for calls
     * without arguments and is replaced by an empty array.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
        } as T

    @Test
    fun `a cookie set with characters that URL encoding changes is read back as set`() {
        val written = mutableListOf<Cookie>()
        val response = proxy<HttpServletResponse> { name, args -> if (name == "addCookie") written.add(args[0] as Cookie); null }
        val request = proxy<HttpServletRequest> { name, _ ->
            when (name) {
                "getScheme" -> "http"
                "getCookies" -> written.toTypedArray()
                else -> null
            }
        }

        NetFunnelServletService(request, response).setCookie("c", "K1&sticky one", 60, null)
        assertEquals("K1&sticky one", NetFunnelServletService(request, response).getCookie("c"))
    }
}
