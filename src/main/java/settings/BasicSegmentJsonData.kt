/*
 * Carries one segment's settings as mutable nullable fields, all defaulting to null. Two helpers
 * read nested settings so callers need not null-check them.
 */
package settings

data class BasicSegmentJsonData(
    var id: Int? = null,
    var segmentName: String? = null,
    var segmentKey: String? = null,
    var accessYn: Boolean? = null,
    var segmentType: SegmentTypes? = null,
    var maxInflow: Int? = null,
    var dynamicMinInflow: Int? = null,
    var dynamicMaxInflow: Int? = null,
    var dynamicSectionMinSec: Double? = null,
    var dynamicSectionMaxSec: Double? = null,
    var vwr: VwrData? = null,
    var vwrEntryRequestFlag: Boolean? = null,
    var uris: List<SegmentUriJsonData>? = null,
    var vwrPage: VwrPageJsonData? = null,
    var entryPassSetting: EntryPassSettingData? = null,
    var trafficFilterRule: TrafficFilterRuleJsonData? = null,
    val invalidateKeyUrl: String? = null

) {
    /**
     * Returns entryPassSetting's passedUserTimeout, or 10 when the setting or its timeout is null.
     */
    fun getPassedUserTimeout(): Int {
        return entryPassSetting?.passedUserTimeout ?: 10
    }

    /**
     * True only when a filter rule exists and its triggerRule is non-null. A missing rule makes
     * the chain null, which compares false.
     */
    fun isExistsFilterRule(): Boolean {
        return trafficFilterRule?.triggerRule != null
    }

}
