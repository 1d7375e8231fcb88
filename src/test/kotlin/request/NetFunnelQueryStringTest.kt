/*
 * Checks NetFunnelQueryString: removeQuery drops the nf_ parameters and keeps the others, and the
 * getters split a parameter at its first '=' only.
 */
package request

import kotlin.test.Test
import kotlin.test.assertEquals
import utils.NetFunnelInitialize

class NetFunnelQueryStringTest {
    private val config = NetFunnelInitialize.builder().clientId("c").secretKey("k").build()
    private val query = NetFunnelQueryString(config, "")

    @Test
    fun `removeQuery drops the nf_ parameters and keeps the rest`() {
        assertEquals("http://h.test:8080/p?a=1&b=",
            query.removeQuery("http://h.test:8080/p?a=1&nf_key=K&nf_pjk=p&b=&nf_smk=s&nf_stk=t"))
        // Once no parameter is left the '?' goes too, and the fragment is dropped.
        assertEquals("https://h.test/p", query.removeQuery("https://h.test/p?nf_key=K&nf_pjk=p#top"))
        // Input that is not a URL gives an empty string, not the input.
        assertEquals("", query.removeQuery("not a url"))
    }

    @Test
    fun `a value keeps the equals signs after the first`() {
        val read = NetFunnelQueryString(config, "http://h.test/p?nf_key=AB==&nf_stk=s=1")
        assertEquals(listOf("AB==", "s=1"), listOf(read.getNetFunnelKey(), read.getSticky()))
    }
}
