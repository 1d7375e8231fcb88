/*
 * Assembles an immutable client configuration through a fluent Builder whose build() fills blank
 * endpoint URLs from the client ID plus a profile and region read from this library's own jar
 * manifest. Setters only store values, clamping the timeout and retry count, so the order of
 * setter calls does not matter; every derivation happens in build(). The companion reads the
 * manifest again on each access to profile or region and falls back to defaults when the attribute
 * is absent, the manifest is absent or the read fails. The finished object goes to a requirement
 * validator before build() returns it.
 */
package utils

import ch.qos.logback.classic.Level
import java.io.InputStream
import java.net.URL
import java.util.jar.Manifest

/**
 * NetFunnel initialization configuration class.
 *
 * Example usage:
 * ```
 * NetFunnelInitialize.builder()
 *   .clientId("your clientId")
 *   .goodBots(goodBotList)
 *   .networkRecoveryMode(true)
 *   .networkTimeout(5000)
 *   .retryCount(2)
 *   .secretKey("your secretKey")
 *   .cookieDomain("yourService.com")
 *   .build()
 * ```
 */
data class NetFunnelInitialize(
        val clientId: String,
        val serverUrl: String,
        val settingUrl: String,
        val networkTimeout: Int = 3000,
        val retryCount: Int = 0,
        val logLevel: Level = Level.OFF,
        val vwrPageUrl: String,
        val vwrPageDomain: String,
        val secretKey: String,
        val customerUserData: String,
        val userPort: Int = 443,
        val returnKey: Boolean,
        val networkRecoveryMode: Boolean,
        val goodBots: List<String>,
        val cookieDomain: String,
) {
    companion object {
        /**
         * Custom getter, so the manifest is reopened and parsed on every read; a missing manifest,
         * a missing Profile attribute or any exception each yield staging.
         */
        val profile: String
            get() = try {
                val manifest = openOwnManifest()
                    ?.use { Manifest(it) }
                manifest?.mainAttributes?.getValue("Profile") ?: "staging" // Default profile
            } catch (e: Exception) {
                "staging"
            }
        /**
         * Works like profile; only the exact, case-sensitive value UsEast changes URLs in build(),
         * so Tokyo and any other value select the unprefixed hosts.
         */
        val region: String
            get() = try {
                val manifest = openOwnManifest()
                    ?.use { Manifest(it) }
                manifest?.mainAttributes?.getValue("Region") ?: "Tokyo" // Default region
            } catch (e: Exception) {
                "Tokyo" // Default region
            }

        /**
         * Opens the manifest of the jar that holds this library; the first one on the classpath may
         * belong to another jar.
         */
        internal fun openOwnManifest(): InputStream? =
            NetFunnelInitialize::class.java.getResource("NetFunnelInitialize.class")?.let {
                // The class's package path is cut off its resource URL and the manifest path is
                // appended, so a URL ending in utils/NetFunnelInitialize.class keeps its prefix
                // and ends in META-INF/MANIFEST.MF instead. A missing resource gives null, and
                // openStream failures reach the getters, which catch them.
                URL(it.toString().removeSuffix("utils/NetFunnelInitialize.class") + "META-INF/MANIFEST.MF").openStream()
            }

        fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * The internal constructor means callers outside the module start from builder(); the defaults
     * below mirror the data class defaults.
     */
    class Builder internal constructor() {
        private var clientId: String = ""
        private var serverUrl: String = ""
        private var settingUrl: String = ""
        private var networkTimeout: Int = 3000  // Network timeout default 3000ms
        private var retryCount: Int = 0  // Default 0
        private var requestUrl: String = ""  // Request URL
        private var logLevel: Level = Level.OFF
        private var vwrPageUrl: String = ""
        private var vwrPageDomain: String = ""
        private var secretKey: String = ""
        private var customerUserData: String = ""
        private var userPort: Int = 443  // Default 443
        private var returnKey: Boolean = true
        private var networkRecoveryMode: Boolean = false
        private var goodBots: List<String> = listOf<String>()
        private var cookieDomain: String = ""

        /**
         * Derived URLs are written back into this builder's fields, so a second build() on the
         * same builder keeps them rather than recomputing them from a changed clientId.
         */
        fun build(): NetFunnelInitialize {
            // Each of these two reads opens the manifest separately.
            val profile = NetFunnelInitialize.profile
            val region = NetFunnelInitialize.region

            // 도메인 구성: prod는 서브도메인 없이, 그 외에는 .{profile} 포함
            val netfunnelDomain = if (profile == "prod") "vendor.example" else "$profile.vendor.example"

            // serverUrl 기본값 설정
            if (serverUrl.isBlank()) {
                // Only a blank value (empty or whitespace-only) is replaced, so an explicit
                // serverUrl wins; with clientId abc, profile prod uses the bare base domain and
                // staging uses the staging-prefixed one.
                serverUrl = "https://$clientId.netfunnel.$netfunnelDomain"
            }

            // Both branches leave explicitly set settingUrl and vwrPageUrl untouched and only add
            // the us-east-1 host prefix for UsEast.
            if (region == "UsEast") {
                if (settingUrl.isBlank()) {
                    settingUrl = "https://us-east-1-nf-setting-bucket.$netfunnelDomain/$clientId.netfunnel/nf-setting.json"
                }
                if (vwrPageUrl.isBlank()) {
                    vwrPageUrl = "https://us-east-1-agent-lib.$netfunnelDomain/vwr-page/$clientId.netfunnel/index.html"
                }
            } else {
                if (settingUrl.isBlank()) {
                    settingUrl = "https://nf-setting-bucket.$netfunnelDomain/$clientId.netfunnel/nf-setting.json"
                }
                if (vwrPageUrl.isBlank()) {
                    vwrPageUrl = "https://agent-lib.$netfunnelDomain/vwr-page/$clientId.netfunnel/index.html"
                }
            }
            // A non-blank vwrPageDomain overrides vwrPageUrl even when vwrPageUrl() was called,
            // and nothing is added in front of it, so the domain string must already carry its
            // scheme.
            if (vwrPageDomain.isNotBlank()) {
                vwrPageUrl = "$vwrPageDomain/vwr-page/$clientId.netfunnel/index.html" // vwrPageDomain을 포함한 URL 생성
            }
            // 설정 객체 생성
            val result = NetFunnelInitialize(
                clientId, serverUrl, settingUrl, networkTimeout, retryCount, logLevel,
                vwrPageUrl, vwrPageDomain, secretKey, customerUserData, if (userPort == 0) 443 else userPort,
                returnKey, networkRecoveryMode, goodBots, cookieDomain
            )
            // The validator sees the finished object, after URL defaults and after a userPort of 0
            // has become 443; other port values, negatives included, pass through unchanged.
            NetFunnelRequirementValidator.validate(result)
            return result
        }

        fun clientId(clientId: String): Builder {  // Client ID
            this.clientId = clientId
            return this
        }
        fun serverUrl(serverUrl: String): Builder {  // Server URL
            this.serverUrl = serverUrl
            return this
        }
        fun settingUrl(settingUrl: String): Builder {  // Setting URL
            this.settingUrl = settingUrl
            return this
        }
        fun networkTimeout(networkTimeout: Int): Builder {  // Network timeout
            // Out-of-range values are clamped, not rejected: 50 becomes 100 and 20000 becomes
            // 10000.
            this.networkTimeout = networkTimeout.coerceIn(100, 10000)
            return this
        }
        fun retryCount(retryCount: Int): Builder {  // Retry count
            // Clamped to 0..10, so -1 becomes 0 and 15 becomes 10.
            this.retryCount = retryCount.coerceIn(0, 10)
            return this
        }
        fun requestUrl(requestUrl: String): Builder {  // Request URL
            this.requestUrl = requestUrl
            return this
        }
        fun logLevel(logLevel: Level): Builder {  // Log level
            this.logLevel = logLevel
            return this
        }
        fun vwrPageUrl(vwrPageUrl: String): Builder {  // VWR page URL
            this.vwrPageUrl = vwrPageUrl
            return this
        }
        fun secretKey(secretKey: String): Builder {  // Secret key
            this.secretKey = secretKey
            return this
        }
        /**
         * Stored as customerUserData, the name the data class uses for it.
         */
        fun userContextForEntryPass(userContextForEntryPass: String): Builder {  // User context data for EntryPass
            this.customerUserData = userContextForEntryPass
            return this
        }
        fun userPort(userPort: Int): Builder {  // User port
            // 0 is accepted here and turned into 443 only in build().
            this.userPort = userPort
            return this
        }
        fun returnKey(returnKey: Boolean): Builder {  // Return key
            this.returnKey = returnKey
            return this
        }
        /**
         * Takes precedence over vwrPageUrl at build time.
         */
        fun vwrPageDomain(vwrPageDomain: String): Builder {  // VWR page domain
            this.vwrPageDomain = vwrPageDomain
            return this
        }
        fun cookieDomain(cookieDomain: String): Builder {  // Cookie domain
            this.cookieDomain = cookieDomain
            return this
        }
        fun goodBots(goodBots: List<String>): Builder {  // Good bot list
            this.goodBots = goodBots
            return this
        }
        fun networkRecoveryMode(networkRecoveryMode: Boolean): Builder {  // Network recovery mode
            this.networkRecoveryMode = networkRecoveryMode
            return this
        }

        /**
         * Shows the builder's current fields, so after build() it prints the derived URLs rather
         * than what was set.
         */
        override fun toString(): String {
            return "Builder(nfServerUrl='$serverUrl', nfSettingUrl='$settingUrl', networkTimeout=$networkTimeout, " +
                    "retryCount=$retryCount, requestUrl='$requestUrl', " +
                    "logLevel=$logLevel, " +
                    "nfVwrPageUrl='$vwrPageUrl', nfSecretKey='$secretKey', " +
                    "customerUserData='$customerUserData', " +
                    "userPort=$userPort)"
        }
    }
}
