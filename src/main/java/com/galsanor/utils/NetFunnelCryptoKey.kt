/*
 * Holds a key's identifiers, a numeric tid and four BigDecimal timestamps as mutable fields that
 * default to empty strings or zero.
 */
package com.galsanor.utils

import java.math.BigDecimal

data class NetFunnelCryptoKey(
    var peerIp: String = "",
    var userData: String = "",
    var svrId: String = "",
    var serviceId: String = "",
    var actionId: String = "",
    var tid: Long = 0L,
    var createTm: BigDecimal = BigDecimal.ZERO,
    var updateTm: BigDecimal = BigDecimal.ZERO,
    var checkerTm: BigDecimal = BigDecimal.ZERO,
    var invalidateTm: BigDecimal = BigDecimal.ZERO
)
