/*
 * Tests NetFunnelSettingLoader against a local HttpServer that serves a fixed settings JSON and
 * answers 503 to the first failures calls, counted in calls. The loader goes through
 * NetFunnelRetryBasicExternalRequest, so the tests show how retryCount turns into attempts.
 */
package settings

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import request.NetFunnelRetryBasicExternalRequest
import utils.NetFunnelInitialize

class NetFunnelSettingLoaderTest {
    private val calls = AtomicInteger()
    private var failures = 0
    private val json = """{"statusCode":200,"data":[{"projectKey":"p1","segments":[{"segmentKey":"s1","maxInflow":3,
        "entryPassSetting":{"passedUserTimeout":7},"trafficFilterRule":{"triggerRule":{"conditions":[
        {"component":"Path","matchOperator":"StartsWith","triggerValue":"/shop"}]}}}]}]}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/demo.netfunnel/nf-setting.json") { exchange ->
            val status = if (calls.incrementAndGet() <= failures) 503 else 200
            exchange.sendResponseHeaders(status, json.length.toLong())
            exchange.responseBody.use { it.write(json.toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/demo.netfunnel/nf-setting.json"

    @AfterTest
    fun stop() = server.stop(0)

    private fun loader(retryCount: Int): NetFunnelSettingLoader {
        val config = NetFunnelInitialize.builder().clientId("demo").secretKey("k").retryCount(retryCount).build()
        return NetFunnelSettingLoader(NetFunnelRetryBasicExternalRequest(config, config.networkTimeout, config.retryCount))
    }

    @Test
    fun `the settings JSON is loaded`() {
        val loader = loader(0)

        assertTrue(loader.load(url))
        val segment = loader.loadData!!.data!!.single().segments!!.single()
        assertEquals("s1", segment.segmentKey)
        assertEquals(3, segment.maxInflow)
        // getPassedUserTimeout reads entryPassSetting.passedUserTimeout, 7 in this JSON.
        assertEquals(7, segment.getPassedUserTimeout())
        assertEquals("/shop", segment.trafficFilterRule!!.triggerRule!!.conditions!!.single().triggerValue)
    }

    @Test
    fun `failed attempts are retried retryCount times and no more`() {
        failures = 2
        // With two failures and retryCount 2, calls 1 and 2 get 503 and call 3 succeeds: one try
        // plus two retries.
        assertTrue(loader(2).load(url))
        assertEquals(3, calls.get())

        calls.set(0)
        failures = 5
        val loader = loader(2)
        // With five failures all three attempts get 503, so load gives false and loadData stays
        // null.
        assertFalse(loader.load(url))
        assertEquals(3, calls.get())
        assertNull(loader.loadData)
    }
}
