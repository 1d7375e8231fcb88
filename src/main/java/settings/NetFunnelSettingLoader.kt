/*
 * Fetches setting data from a URL, caches the result, and exposes it through loadData. Until load
 * has been called, loadData returns null.
 */
package settings

import request.NetFunnelExternalRequest

internal class NetFunnelSettingLoader (private val netFunnelExternalRequest: NetFunnelExternalRequest) {
    private var settingJsonData: SettingJsonData? = null

    fun load(url: String): Boolean {
        val response = netFunnelExternalRequest.getRequest<Any>(url, null, SettingJsonData::class.java)

        return if (response is SettingJsonData) {
            settingJsonData = response
            true
        } else {
            // A response of any other type, including null, clears earlier cached data instead of
            // keeping it.
            settingJsonData = null
            false
        }
    }

    val loadData: SettingJsonData?
        get() = settingJsonData
}
