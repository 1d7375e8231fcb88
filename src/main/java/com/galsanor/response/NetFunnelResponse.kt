package com.galsanor.response

interface NetFunnelResponse {
    val queryCode: String
        get() = ""

    val code: String?
        get() = null
    val key: String?
        get() = null
    val port: String?
        get() = null
    val sticky: String?
        get() = null

    val vwrType: String?
        get() = null
    val vwrHtml: String?
        get() = null
    val ip: String?
        get() = null
}
