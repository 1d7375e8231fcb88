/*
 * Reports whether config has a non-empty secret key and client ID; a failed require throws, and
 * the catch turns that into false, dropping the message.
 */
package utils

object NetFunnelRequirementValidator {
    fun validate(config: NetFunnelInitialize): Boolean {
        return try {
            config.secretKey.also { check("NF secret key", it) }
            config.clientId.also { check("NF client ID", it) }

            true
        } catch (e: Exception) {
            false
        }
    }

    private fun check(name: String, value: String?) {
        require(!value.isNullOrEmpty()) { "[NETFUNNEL] $name is not set. Please confirm and set." }
    }
}
