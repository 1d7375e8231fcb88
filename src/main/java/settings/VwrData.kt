/*
 * Groups four optional VwrTypeData values under block, wait, preWait and postWait; each starts as
 * null.
 */
package settings

data class VwrData(
    var block: VwrTypeData? = null,
    var wait: VwrTypeData? = null,
    var preWait: VwrTypeData? = null,
    var postWait: VwrTypeData? = null
)
