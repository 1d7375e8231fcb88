package com.galsanor.response

class NetFunnelResponseImpl(response: String?): NetFunnelResponse {

    override var code: String? = null
        private set
    override var key: String? = null
        private set
    override var port: String? = null
        private set
    override var sticky: String? = null
        private set
    override var vwrType: String? = null
        private set
    override var vwrHtml: String? = null
        private set
    override var ip: String? = null
        private set
    private var rawQueryCode: String? = null

    init {
        if (!response.isNullOrEmpty()) {
            val responseData = response.split(":", limit = 2)
            if (responseData.size == 2) {
                code = responseData[0]
                rawQueryCode = responseData[1]

                val values = responseData[1].split("&")
                key = getValue(values, "key")
                port = getValue(values, "port")
                sticky = getValue(values, "sticky")
                vwrType = getValue(values, "vwr_type")
                vwrHtml = getValue(values, "vwr_html")
                ip = getValue(values, "ip")
            }
        }
    }

    override val queryCode: String
        get() = rawQueryCode?.replace("key=", "nfk=") ?: ""

    override fun toString(): String {
        return "NfResponse(code=$code, key=$key, port=$port, sticky=$sticky, vwrType=$vwrType, vwrHtml=$vwrHtml, ip=$ip)"
    }

    private fun getValue(queryParams: List<String>, targetKey: String): String {
        val s = queryParams.firstOrNull { it.startsWith("$targetKey=") }
        return s?.substringAfter("=") ?: ""
    }
}
