/*
 * Holds one segment's settings in a mutable data class whose fields all default to null when
 * absent.
 */
package settings

data class SectionSegmentJsonData
(var id: Int? = null
,var segmentName: String? = null
,var segmentKey: String? = null
,var accessYn: Boolean? = null
,var maxInflow: Int? = null
,var startUri: String? = null
,var endUri: String? = null
,var passedUserTimeout: Int? = null
,var triggerRuleJsonData: TriggerRuleJsonData? = null
,var vwrPageLink: String? = null
)
