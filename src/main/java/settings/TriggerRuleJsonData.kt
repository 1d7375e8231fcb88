/*
 * Serializable holder of a nullable, mutable list of Condition values.
 */
package settings

import java.io.Serializable

data class TriggerRuleJsonData (
    var conditions: MutableList<Condition>? = null
) : Serializable {
    /**
     * Replaces the generated data class string with only the list, giving e.g. {conditions=null}
     * when unset.
     */
    override fun toString(): String {
        return "{conditions=$conditions}"
    }
}
