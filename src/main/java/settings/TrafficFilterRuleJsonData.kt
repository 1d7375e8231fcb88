/*
 * Mutable holder of a rule's id, priority and trigger rule; each field is nullable and starts as
 * null.
 */
package settings

data class TrafficFilterRuleJsonData (
    var id: Long? = null,
    var priority: Int? = null,
    var triggerRule: TriggerRuleJsonData? = null
)
