/*
 * Mutable holder for a page's id, name, title, guide text, image paths, view link and three
 * Boolean flags; every field is nullable and starts as null, so callers must handle absent values.
 */
package settings

data class VwrPageJsonData (
    var id: Int? = null,
    var logoImagePath: String? = null,
    var title: String? = null,
    var followingWaitYn: Boolean? = null,
    var guideText: String? = null,
    var imagePath: String? = null,
    var waitCancelYn: Boolean? = null,
    var waitTimeDisplayYn: Boolean? = null,
    var name: String? = null,
    var vwrViewLink: String? = null,
    var backgroundImagePath: String? = null
)
