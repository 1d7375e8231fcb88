/*
 * Holds top-level settings: status fields, service URLs, an optional bot manager and a list of
 * project entries.
 */
package settings

/**
 * statusCode defaults to 0 rather than null, unlike every other field, so it is never null.
 */
data class SettingJsonData (var statusCode: Int = 0
                            , var status: String? = null
                            , var productType: String? = null
                            , var tenantStatus: String? = null
                            , var eumEnable: Boolean? = null
                            , var errorUrl: String? = null
                            , var clientId: String? = null
                            , var gateServerUrl: String? = null
                            , var botManager: BotManager? = null
                            , var data: List<ProjectJsonData>? = null
                            )
