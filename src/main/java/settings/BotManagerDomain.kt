/*
 * Pairs a domain string with an enable flag; both default to null.
 */
package settings

data class BotManagerDomain(
    val domain: String? = null,
    val enable: Boolean? = null,
)
