/*
 * Groups nullable bot-manager settings, including per-domain entries; each field defaults to null.
 */
package settings

data class BotManager(
    val enable: Boolean? = null,
    val tenantId: String? = null,
    val serverUrl: String? = null,
    val domains: List<BotManagerDomain>? = null
)
