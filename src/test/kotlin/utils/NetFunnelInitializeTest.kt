package utils

import kotlin.test.Test
import kotlin.test.assertEquals

class NetFunnelInitializeTest {
    private fun builder() = NetFunnelInitialize.builder().clientId("acme").secretKey("k")

    @Test
    fun `URLs default from the clientId, and vwrPageDomain sets the waiting room`() {
        val config = builder().build()
        assertEquals("https://acme.netfunnel.staging.vendor.example", config.serverUrl)
        assertEquals("https://nf-setting-bucket.staging.vendor.example/acme.netfunnel/nf-setting.json", config.settingUrl)
        assertEquals("https://agent-lib.staging.vendor.example/vwr-page/acme.netfunnel/index.html", config.vwrPageUrl)

        val own = builder().serverUrl("http://q.test").vwrPageUrl("http://x.test/page").vwrPageDomain("http://vwr.test").build()
        assertEquals("http://q.test", own.serverUrl)
        assertEquals("http://vwr.test/vwr-page/acme.netfunnel/index.html", own.vwrPageUrl)
    }

    @Test
    fun `timeout and retries are clamped, port 0 becomes 443`() {
        val low = builder().networkTimeout(50).retryCount(-1).userPort(0).build()
        assertEquals(listOf(100, 0, 443), listOf(low.networkTimeout, low.retryCount, low.userPort))
        val high = builder().networkTimeout(20000).retryCount(15).userPort(8443).build()
        assertEquals(listOf(10000, 10, 8443), listOf(high.networkTimeout, high.retryCount, high.userPort))
    }
}
