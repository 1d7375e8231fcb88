/*
 * Exercises NetFunnelRuleMacher.isMatchArray, which decides whether a list of Condition rows
 * matches a request URL. The helpers build a URL-validator condition on the Path component unless
 * told otherwise, so each test states only what differs. Cases cover each operator and component,
 * case sensitivity, negate, left-to-right AND/OR chaining and the inputs that never match.
 */
package rule

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import settings.Condition
import utils.NetFunnelInitialize

class NetFunnelRuleMacherTest {
    private val matcher = NetFunnelRuleMacher(NetFunnelInitialize.builder().clientId("c").secretKey("k").build())
    /**
     * Mixed case and a port: Equals "/shop/item-42" matches "/Shop/Item-42" because both sides are
     * compared without case by default, and Domain leaves out the port while URL keeps it.
     */
    private val url = "https://Shop.test:8443/Shop/Item-42?cat=Books"

    private fun rule(operator: String, value: String, component: String = "Path", case: Boolean? = null,
                     negate: Boolean? = null, logical: String? = null, validator: String = "URL") =
        Condition(validator, component, operator, value, case, negate, logical)

    private fun match(vararg conditions: Condition, requestUrl: String = url) =
        matcher.isMatchArray(conditions.toList(), requestUrl)

    @Test
    fun `each match operator on each component`() {
        assertTrue(match(rule("Equals", "/shop/item-42")))
        assertTrue(match(rule("StartsWith", "/shop/")))
        assertTrue(match(rule("EndsWith", "-42")))
        assertTrue(match(rule("Contains", "cat=books", "Query")))
        assertTrue(match(rule("Regex", "item-\\d+$")))
        assertTrue(match(rule("Equals", "shop.test", "Domain")))
        assertTrue(match(rule("StartsWith", "https://shop.test:8443/", "URL")))
        assertFalse(match(rule("Equals", "/shop")))
        // An operator the matcher does not know gives false.
        assertFalse(match(rule("Unknown", "/shop/item-42")))
        assertFalse(match()) // no condition
    }

    @Test
    fun `Exists holds for a non-empty Path or Query only`() {
        assertTrue(match(rule("Exists", "", "Query")))
        assertFalse(match(rule("Exists", "", "Query"), requestUrl = "https://shop.test/shop"))
        assertFalse(match(rule("Exists", "", "Domain")))
    }

    @Test
    fun `case sensitivity and negate`() {
        // With case set, "/shop" no longer matches "/Shop/Item-42".
        assertFalse(match(rule("StartsWith", "/shop", case = true)))
        assertTrue(match(rule("StartsWith", "/Shop", case = true)))
        // Regex honours the case flag too: "^/shop" fails with case set and matches without it.
        assertFalse(match(rule("Regex", "^/shop", case = true)))
        assertTrue(match(rule("Regex", "^/shop")))
        assertFalse(match(rule("StartsWith", "/shop", negate = true)))
        assertTrue(match(rule("StartsWith", "/cart", negate = true)))
    }

    @Test
    fun `AND and OR apply left to right, a missing operator is AND`() {
        val yes = rule("StartsWith", "/shop")
        val no = rule("StartsWith", "/cart")
        // (yes OR no) AND no: false, where AND-before-OR would give true
        assertFalse(match(yes, no.copy(logicalOperator = "OR"), no.copy(logicalOperator = "AND")))
        // Operator names are read without case, so "or" works as OR.
        assertTrue(match(no, yes.copy(logicalOperator = "or")))
        assertFalse(match(yes, no))
        assertTrue(match(yes, yes))
    }

    @Test
    fun `a Cookie condition or a URL that does not parse never matches, negate or not`() {
        assertFalse(match(rule("Contains", "", validator = "Cookie")))
        assertFalse(match(rule("Contains", "", validator = "Cookie", negate = true)))
        // negate does not turn a URL that fails to parse into a match.
        assertFalse(match(rule("StartsWith", "/cart", negate = true), requestUrl = "not a url"))
    }
}
