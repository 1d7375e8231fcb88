/*
 * Tests NetFunnelInitialize.builder: URLs are derived from the clientId unless given, timeout,
 * retries and port are clamped, and Profile and Region are read from the manifest of the jar that
 * holds the class.
 */
package utils

import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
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

        // vwrPageDomain wins over vwrPageUrl even when both are given, and builds domain +
        // "/vwr-page/" + clientId + ".netfunnel/index.html".
        val own = builder().serverUrl("http://q.test").vwrPageUrl("http://x.test/page").vwrPageDomain("http://vwr.test").build()
        assertEquals("http://q.test", own.serverUrl)
        assertEquals("http://vwr.test/vwr-page/acme.netfunnel/index.html", own.vwrPageUrl)
    }

    @Test
    fun `timeout and retries are clamped, port 0 becomes 443`() {
        // The asserts pin the ranges: networkTimeout within 100..10000, retryCount within 0..10,
        // and userPort 0 becomes 443.
        val low = builder().networkTimeout(50).retryCount(-1).userPort(0).build()
        assertEquals(listOf(100, 0, 443), listOf(low.networkTimeout, low.retryCount, low.userPort))
        val high = builder().networkTimeout(20000).retryCount(15).userPort(8443).build()
        assertEquals(listOf(10000, 10, 8443), listOf(high.networkTimeout, high.retryCount, high.userPort))
    }

    @Test
    fun `profile and region come from this library's own jar, not the first manifest found`() {
        // The directory or jar the compiled NetFunnelInitialize was loaded from, used as the
        // source of its class files.
        val classes = Path.of(NetFunnelInitialize::class.java.protectionDomain.codeSource.location.toURI())
        val jar = Files.createTempFile("nf-lib", ".jar")
        val manifest = Manifest().apply {
            mainAttributes.putValue("Manifest-Version", "1.0")
            mainAttributes.putValue("Profile", "prod")
            mainAttributes.putValue("Region", "UsEast")
        }
        JarOutputStream(Files.newOutputStream(jar), manifest).use { out ->
            Files.list(classes.resolve("utils")).filter { it.fileName.toString().startsWith("NetFunnelInitialize") }.forEach {
                out.putNextEntry(JarEntry("utils/${it.fileName}"))
                Files.copy(it, out)
            }
        }
        // the rest of the classpath, with its own manifests, is asked first
        val others = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.startsWith("utils.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
            override fun getResource(name: String): URL? = if (name.startsWith("utils/")) null else super.getResource(name)
        }
        try {
            URLClassLoader(arrayOf(jar.toUri().toURL()), others).use { loader ->
                val companion = loader.loadClass("utils.NetFunnelInitialize").getField("Companion").get(null)
                assertEquals(listOf("prod", "UsEast"), listOf("getProfile", "getRegion").map { companion.javaClass.getMethod(it).invoke(companion) })
            }
        } finally {
            // The jar is deleted only after use has closed the loader.
            Files.delete(jar)
        }
    }
}
