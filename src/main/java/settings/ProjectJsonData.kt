/*
 * Mutable data holder of project fields, all nullable and defaulting to null. It keeps separate
 * lists of basic and section segment data beside separate count fields.
 */
package settings

data class ProjectJsonData(
    var id: Int? = null,
    var projectName: String? = null,
    var projectKey: String? = null,
    var customerServiceDomain: String? = null,
    var activatedYn: Boolean? = null,
    var accessYn: Boolean? = null,
    var segmentCount: Int? = null,
    var sectionSegmentCount: Int? = null,
    var blockYn: Boolean? = null,
    var segments: List<BasicSegmentJsonData>? = null,
    var sectionSegments: List<SectionSegmentJsonData>? = null,
)
