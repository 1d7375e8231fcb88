/*
 * Round-trips values through NetFunnelCrypto with a secret key: setUserDataEncrypt builds a token
 * from comma-separated fields that setToken reads back, and setReturnValueEncrypt output is read
 * back by getReturnValueDecrypt. Writing and reading each use a fresh NetFunnelCrypto, so what is
 * read back comes from the token alone. The cases cover a wrong key, a value over several blocks,
 * multi-byte characters and two keys on two threads.
 */
package com.galsanor.utils

import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NetFunnelCryptoTest {
    private val secret = "test-secret-key!"
    /**
     * The fields are positional: setToken gives the sixth back as userData and the fourth as
     * checkerTm, and the seventh, eighth and ninth are checked as the server, service and action
     * ids.
     */
    private val fields = "42,1700000000,1700000005,1700000009,10.0.0.1,user-7,svr1,p1,s1,0,0,0,0"

    @Test
    fun `a token is read back with its secret key`() {
        val token = NetFunnelCrypto().setUserDataEncrypt(secret, fields)
        val crypto = NetFunnelCrypto()

        // setToken returns 0 when the token was read.
        assertEquals(0, crypto.setToken(secret, token, false))
        assertTrue(crypto.isServiceId("p1") && crypto.isActionId("s1") && crypto.isSvrId("svr1"))
        assertEquals("user-7", crypto.userData)
        assertEquals(BigDecimal("1700000009"), crypto.checkerTm)
    }

    @Test
    fun `a wrong secret key does not give the same ids`() {
        val token = NetFunnelCrypto().setUserDataEncrypt(secret, fields)
        val crypto = NetFunnelCrypto()
        crypto.setToken("another-secret-k", token, false)

        assertFalse(crypto.isServiceId("p1") && crypto.isActionId("s1"))
    }

    @Test
    fun `a value over several blocks is decrypted back`() {
        val value = "return-value:p1/s1/key=0123456789ABCDEF-end"
        val encrypted = NetFunnelCrypto().setReturnValueEncrypt(secret, value)

        // The value is 43 bytes, which needs three 16-byte blocks (48 bytes); 96 characters for
        // three blocks is two characters per byte.
        assertEquals(96, encrypted.length) // three blocks, the last one padded
        assertEquals(value, NetFunnelCrypto().getReturnValueDecrypt(secret, encrypted))
    }

    @Test
    fun `characters of several bytes split between blocks are read back whole`() {
        // Twenty Hangul syllables are 60 bytes in UTF-8, three bytes each, so some of them must
        // straddle a 16-byte block edge.
        val korean = "가나다라마바사아자차카타파하가나다라마바"
        val token = NetFunnelCrypto().setUserDataEncrypt(secret, fields.replace("user-7", korean))
        val crypto = NetFunnelCrypto()

        assertEquals(0, crypto.setToken(secret, token, false))
        assertEquals(korean, crypto.userData)
        assertEquals(korean, NetFunnelCrypto().getReturnValueDecrypt(secret, NetFunnelCrypto().setReturnValueEncrypt(secret, korean)))
    }

    @Test
    fun `two secret keys used at once on two threads do not mix`() {
        val failures = AtomicInteger()
        // Each thread decodes its own key's token 20000 times; any mix-up between the two keys
        // shows as a non-zero result or a wrong userData and is counted.
        val threads = listOf("first-secret-key", "other-secret-key").map { key ->
            val token = NetFunnelCrypto().setUserDataEncrypt(key, fields)
            thread {
                repeat(20000) {
                    val crypto = NetFunnelCrypto()
                    if (crypto.setToken(key, token, false) != 0 || crypto.userData != "user-7") failures.incrementAndGet()
                }
            }
        }
        threads.forEach { it.join() }

        assertEquals(0, failures.get())
    }
}
