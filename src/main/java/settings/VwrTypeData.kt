/*
 * Pairs optional HTML and redirect URLs with start and end Long values that default to 0 rather
 * than null.
 */
package settings

data class VwrTypeData(
    var htmlUrl: String? = null,
    var redirectUrl: String? = null,
    var startDateTime: Long = 0,
    var endDateTime: Long = 0
)
