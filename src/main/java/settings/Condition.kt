/*
 * Defines a mutable, serializable data holder with seven nullable fields that all default to null,
 * plus a custom string form.
 */
package settings

import java.io.Serializable

data class Condition(
    var validator: String? = null,
    var component: String? = null,
    var matchOperator: String? = null,
    var triggerValue: String? = null,
    var caseSensitive: Boolean? = null,
    var negate: Boolean? = null,
    var logicalOperator: String? = null,
): Serializable {
    // Null string fields are printed as empty strings
    override fun toString(): String {
        // Only the string fields are quoted and defaulted. Unset Boolean fields print as null, for
        // example caseSensitive=null.
        return "Condition{validator='${validator ?: ""}', component='${component ?: ""}', matchOperator='${matchOperator ?: ""}', triggerValue='${triggerValue ?: ""}', caseSensitive=$caseSensitive, negate=$negate, logicalOperator='${logicalOperator ?: ""}'}"
    }
}
