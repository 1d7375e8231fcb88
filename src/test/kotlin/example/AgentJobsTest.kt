/*
 * Drives the example filter end to end: each test starts Jetty through startExample on a free port
 * against a NetFunnelStubServer, and the inner Visitor plays a browser that keeps cookies and
 * follows no redirects. Outcomes are read from status codes, Location headers and Set-Cookie
 * lines, so the tests depend on the segments in stubs/nf-setting.json. System properties are set
 * before exampleConfig reads them, and stop shuts down every Jetty and the stub after each test.
 */
package example

import com.galsanor.utils.NetFunnelCrypto
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jetty.server.Server
import request.NetFunnelCoreRequest
import request.NetFunnelRetryBasicExternalRequest
import request.NetFunnelVwrRequest
import stubs.NetFunnelStubServer
import stubs.STUB_SECRET_KEY
import utils.NetFunnelInitialize

/** Each job of the agent, through the example's filter in Jetty, against the stand-in server. */
class AgentJobsTest {
    /**
     * The key cookie's name joins its prefix, project key and segment key with '&'; its value is
     * URL-encoded and its part before the first '&' is the key itself.
     */
    private val keyCookie = "_nf_key&p1&s1"
    /**
     * Port 0 lets the system pick a free port; the stub is started with the test object and
     * stopped in stop.
     */
    private val stub = NetFunnelStubServer(0, STUB_SECRET_KEY, Path.of("stubs/nf-setting.json")).start()
    private val stubUrl = "http://127.0.0.1:${stub.port}"
    private val config: NetFunnelInitialize
    private val servers = mutableListOf<Server>()
    private val client = HttpClient.newHttpClient()

    /**
     * These must be set before exampleConfig, which reads them through setting; they stay set for
     * the rest of the JVM.
     */
    init {
        System.setProperty("nf.stub.url", stubUrl)
        System.setProperty("nf.logLevel", "OFF")
        config = exampleConfig()
    }

    @AfterTest
    fun stop() {
        servers.forEach { it.stop() }
        stub.stop()
    }

    /**
     * Each call starts its own Jetty, so one test can run several configs side by side; servers is
     * what stop shuts down.
     */
    private fun site(config: NetFunnelInitialize = this.config): String {
        val server = startExample(0, config).also { servers.add(it) }
        return "http://127.0.0.1:${server.uri.port}"
    }

    /** A browser without redirects: keeps its cookies, asks for HTML. */
    private inner class Visitor {
        val cookies = linkedMapOf<String, String>()
        lateinit var setCookies: List<String>

        /**
         * change runs last, so it can replace the Accept header or the method set here.
         */
        fun get(url: String, change: HttpRequest.Builder.() -> Unit = {}): HttpResponse<String> {
            val request = HttpRequest.newBuilder(URI(url)).header("Accept", "text/html")
            if (cookies.isNotEmpty()) request.header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
            request.change()
            val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
            // Only the part before ';' is kept; an empty value, as a deleted cookie is written,
            // removes the cookie as a browser would.
            setCookies = response.headers().allValues("Set-Cookie")
            setCookies.map { it.substringBefore(";") }.forEach {
                val (name, value) = it.split("=", limit = 2)
                if (value.isEmpty()) cookies.remove(name) else cookies[name] = value
            }
            return response
        }

        /**
         * For a cookie value "K1%26x" the decoded text is "K1&x" and the key is "K1"; null when
         * there is no key cookie.
         */
        fun key() = cookies[keyCookie]?.let { URLDecoder.decode(it, StandardCharsets.UTF_8).substringBefore("&") }

        /**
         * Matches only the empty-value form that a cookie deletion writes.
         */
        fun deleted(name: String) = setCookies.any { it.startsWith("$name=;") }
    }

    private fun HttpResponse<String>.location() = headers().firstValue("Location").orElse("")

    @Test
    fun `a first visit is admitted with a key cookie, and returnKey gives the key back at once`() {
        val site = site(config.copy(returnKey = true))
        val first = Visitor()

        val page = first.get("$site/shop/item")
        assertEquals(200, page.statusCode())
        assertTrue("Page /shop/item" in page.body())
        assertNotNull(first.key())
        // maxInflow is 1: the next visitor gets in only because the first key was given back
        assertEquals(200, Visitor().get("$site/shop/item").statusCode())
    }

    @Test
    fun `user data reaches the queue server and the waiting room as given`() {
        // Asks the stub's queue directly, with no retries; the loop checks that a value with a
        // space, '&' and '=' and a null (read back as empty) both reach the token unchanged.
        val request = NetFunnelCoreRequest(config, NetFunnelRetryBasicExternalRequest(config, 3000, 0))
        for (userData in listOf("a b&c=d", null)) {
            val key = request.newKey(stubUrl, "p1", "s2", userData)?.key.orEmpty()
            val token = NetFunnelCrypto().apply { setToken(STUB_SECRET_KEY, key, false) }
            assertEquals(userData.orEmpty(), token.userData, userData)
        }
        // The waiting-room query form-encodes the user data: the space becomes '+', '&' becomes
        // %26 and '=' becomes %3D.
        val waitingRoom = NetFunnelVwrRequest(config, "p1", "s2", null, "http://h.test/", "a b&c=d").requestParameter()
        assertTrue(waitingRoom.endsWith("&nf_udt=a+b%26c%3Dd"), waitingRoom)
    }

    @Test
    fun `with the queue full the next visitor is sent to the waiting room with the nf_ query`() {
        val site = site()
        // The first visitor takes the segment's only slot.
        Visitor().get("$site/shop/item")
        val second = Visitor()

        val response = second.get("$site/shop/item?q=1")
        assertEquals(302, response.statusCode())
        val location = response.location()
        assertTrue(location.startsWith("$stubUrl/vwr-page/demo.netfunnel/index.html?nf_rdu=http"), location)
        // The Location carries the page to come back to in nf_rdu, the project and segment, and
        // the second visitor's new key, the same one stored in its cookie.
        assertTrue("&nf_pjk=p1&nf_smk=s1&" in location && "&nf_key=${second.key()}&" in location, location)
    }

    @Test
    fun `back from the waiting room the key is kept and the nf_ query removed`() {
        val site = site()
        // without nf_pjk and nf_smk the segment's rules decide, and here they let the first visitor in
        val first = Visitor()
        assertEquals(200, first.get("$site/shop/item?nf_key=K").statusCode())
        // nf_key alone must not set a cookie named for a null project and segment.
        assertNull(first.cookies["_nf_key&null&null"])
        val key = first.key()
        val back = Visitor()

        // The filter strips every nf_ parameter but keeps q=1, stores the returned key in the key
        // cookie and sets _nf_redirected, which the next page view deletes.
        val clean = back.get("$site/shop/item?q=1&nf_key=$key&nf_pjk=p1&nf_smk=s1&nf_stk=st")
        assertEquals(302, clean.statusCode())
        assertEquals("$site/shop/item?q=1", clean.location())
        assertEquals(key, back.key())
        assertEquals("true", back.cookies["_nf_redirected"])

        val page = back.get(clean.location())
        assertEquals(200, page.statusCode())
        assertTrue(back.deleted("_nf_redirected"))

        val leaving = Visitor()
        // An empty nf_key only leads to the redirect to the clean URL; no cookie is set or
        // deleted.
        val response = leaving.get("$site/shop/item?nf_key=&nf_pjk=p1&nf_smk=s1")
        assertEquals("$site/shop/item", response.location())
        assertTrue(leaving.setCookies.isEmpty())
    }

    @Test
    fun `a valid key is renewed, a key for another segment or user data is replaced`() {
        val site = site()
        // Builds a key token the stub accepts for project p1, with the current time and the given
        // segment and user data.
        fun token(segment: String, userData: String) = NetFunnelCrypto().setUserDataEncrypt(STUB_SECRET_KEY,
            "9,${System.currentTimeMillis() / 1000},0,${System.currentTimeMillis() / 1000},ip,$userData,x,p1,$segment,0,0,0,0")

        val otherSegment = Visitor().apply { cookies[keyCookie] = token("s2", "") }
        assertEquals(200, otherSegment.get("$site/shop/item").statusCode())
        val key = otherSegment.key()
        // A key for s2 sent on an s1 page is replaced by a new one.
        assertNotEquals(token("s2", ""), key)

        val otherUser = Visitor().apply { cookies[keyCookie] = token("s1", "someone") }
        otherUser.get("$site/shop/item")
        // A key for the right segment but with user data the agent did not send is replaced too.
        assertNotEquals(token("s1", "someone"), otherUser.key())

        // a new key would wait behind the one held: the same key let in again is a renewal
        assertEquals(200, otherSegment.get("$site/shop/item").statusCode())
        assertEquals(key, otherSegment.key())
    }

    @Test
    fun `a URL holding the segment's invalidateKeyUrl expires its key cookie`() {
        // The page is still served; only the expiry of the key cookie is checked.
        val response = Visitor().get("${site()}/shop/logout")

        assertEquals(200, response.statusCode())
        assertTrue("$keyCookie=; Max-Age=0; Path=/" in response.headers().allValues("Set-Cookie"))
    }

    @Test
    fun `requests the agent must not handle pass through untouched`() {
        val site = site()
        // Each case must reach the page with no cookie touched: OPTIONS, HEAD, a non-HTML Accept,
        // a good-bot User-Agent, a path outside the trigger rule, an empty secret key, and a
        // settings URL that cannot be loaded.
        val requests = listOf<Pair<String, HttpRequest.Builder.() -> Unit>>(
            "$site/shop/item" to { method("OPTIONS", HttpRequest.BodyPublishers.noBody()) },
            "$site/shop/item" to { method("HEAD", HttpRequest.BodyPublishers.noBody()) },
            "$site/shop/item" to { setHeader("Accept", "application/json") },
            "$site/shop/item" to { header("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1)") },
            "$site/about" to {},
            "${site(config.copy(secretKey = ""))}/shop/item" to {},
            "${site(config.copy(settingUrl = "http://127.0.0.1:1/nf-setting.json"))}/shop/item" to {},
        )
        for ((url, change) in requests) {
            val visitor = Visitor()
            assertEquals(200, visitor.get(url, change).statusCode(), url)
            assertTrue(visitor.setCookies.isEmpty(), url)
        }
    }

    @Test
    fun `returnTicket on done frees the slot, so the waiting visitor is let in at once`() {
        val site = site()
        val first = Visitor().also { it.get("$site/shop/item") }
        val second = Visitor()
        // The second visitor is sent to the waiting room; opened without cookies, that page
        // answers 200 while no slot is free.
        val waitingRoom = second.get("$site/shop/item").location()
        assertEquals(200, Visitor().get(waitingRoom).statusCode())

        // A path ending in /done makes the filter call returnTicket with the first visitor's key
        // after the page.
        assertEquals(200, first.get("$site/shop/done").statusCode())

        // The slot is now free, so the waiting room answers 302 back to the site with the nf_
        // query, and the site redirects the second visitor to the clean URL.
        val back = Visitor().get(waitingRoom)
        assertEquals(302, back.statusCode())
        val clean = second.get(back.location())
        assertEquals("$site/shop/item", clean.location())
        assertTrue("Page /shop/item" in second.get(clean.location()).body())
    }

    @Test
    fun `queue answers 300, 302 and 500 delete the key cookie`() {
        var code = ""
        // A one-off queue that answers every /ts.wseq call with the code set just before the
        // request, in the same body format as the stub.
        val queue = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ts.wseq") { exchange ->
                val body = "$code:key=K1&sticky=&vwr_type=&ip=&port=".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val site = site(config.copy(serverUrl = "http://127.0.0.1:${queue.address.port}"))
            // Each pair is a queue answer and the page status expected: only 302 sends the visitor
            // to the waiting room, but each of the three deletes the key cookie.
            for ((answer, status) in listOf("300" to 200, "302" to 302, "500" to 200)) {
                code = answer
                val visitor = Visitor()
                val response = visitor.get("$site/shop/item")
                assertEquals(status, response.statusCode(), answer)
                assertTrue(visitor.deleted(keyCookie), answer)
                assertNull(visitor.key())
                assertEquals(answer == "302", response.location().startsWith("$stubUrl/vwr-page/"), answer)
            }
        } finally {
            queue.stop(0)
        }
    }
}
