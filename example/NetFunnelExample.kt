// Example: what a web app writes to put its pages behind the waiting-room agent, on embedded Jetty.
package example

import Netfunnel
import ch.qos.logback.classic.Level
import jakarta.servlet.DispatcherType
import jakarta.servlet.Filter
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.net.InetSocketAddress
import java.util.EnumSet
import org.eclipse.jetty.ee10.servlet.FilterHolder
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.Server
import servlet.NetFunnelServletService
import stubs.STUB_SECRET_KEY
import stubs.setting
import utils.NetFunnelInitialize

/**
 * The agent's configuration from system properties or the environment (`nf.clientId` or
 * NF_CLIENTID, ...), with defaults that match the stand-in server on 127.0.0.1:8090.
 */
fun exampleConfig(): NetFunnelInitialize {
    val stub = setting("nf.stub.url", "http://127.0.0.1:8090")
    val clientId = setting("nf.clientId", "demo")
    return NetFunnelInitialize.builder()
        .clientId(clientId)
        .secretKey(setting("nf.secretKey", STUB_SECRET_KEY))
        .serverUrl(setting("nf.serverUrl", stub))
        .settingUrl(setting("nf.settingUrl", "$stub/$clientId.netfunnel/nf-setting.json"))
        .vwrPageDomain(setting("nf.vwrPageDomain", stub))
        .returnKey(setting("nf.returnKey", "false").toBoolean())
        .goodBots(setting("nf.goodBots", "Googlebot,bingbot").split(","))
        .logLevel(Level.toLevel(setting("nf.logLevel", "INFO")))
        .build()
}

/**
 * Runs the agent before each page: the page is served only when the agent lets the visitor in
 * and has not answered itself; after a page on a path ending in `/done` the key is given back.
 */
class NetFunnelFilter(private val config: NetFunnelInitialize) : Filter {
    override fun doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain) {
        val request = req as HttpServletRequest
        val response = res as HttpServletResponse
        if (!Netfunnel(config, NetFunnelServletService(request, response)).run() || response.isCommitted) return
        chain.doFilter(request, response)
        if (request.requestURI.endsWith("/done")) {
            Netfunnel(config, NetFunnelServletService(request, response)).returnTicket()
        }
    }
}

/** A plain page that names its path. */
class PageServlet : HttpServlet() {
    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        response.contentType = "text/html; charset=utf-8"
        response.writer.write("<html><body><h1>Page ${request.requestURI}</h1></body></html>")
    }
}

/** Starts the web app on 127.0.0.1:[port] (0: a free port) with [config]. */
fun startExample(port: Int, config: NetFunnelInitialize): Server {
    val context = ServletContextHandler()
    context.addFilter(FilterHolder(NetFunnelFilter(config)), "/*", EnumSet.of(DispatcherType.REQUEST))
    context.addServlet(ServletHolder(PageServlet()), "/*")
    return Server(InetSocketAddress("127.0.0.1", port)).apply {
        handler = context
        start()
    }
}

/** Starts the example on `nf.example.port` (8080). */
fun main() {
    val server = startExample(setting("nf.example.port", "8080").toInt(), exampleConfig())
    println("[example] pages on ${server.uri}")
    server.join()
}
