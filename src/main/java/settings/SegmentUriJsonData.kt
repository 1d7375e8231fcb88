/*
 * Pairs an id with a path; both fields default to null.
 */
package settings

data class SegmentUriJsonData
(var id: Int? = null
,var path: String? = null
)
