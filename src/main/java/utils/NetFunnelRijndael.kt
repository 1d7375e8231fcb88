package utils

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Rijndael with a 128-bit block (AES), one 16-byte block per call, as the entry-key tokens are
 * encoded.
 */
class NetFunnelRijndael {
    private var key: SecretKeySpec? = null
    private val cipher = Cipher.getInstance("AES/ECB/NoPadding")

    /**
     * Sets the key: [key] cut or zero-padded to [keyBits] / 8 bytes.
     */
    fun makeKey(key: ByteArray, keyBits: Int) {
        this.key = SecretKeySpec(key.copyOf(keyBits / 8), "AES")
    }

    /**
     * Encrypts the 16-byte block [input] into [output].
     */
    fun encrypt(input: ByteArray, output: ByteArray) = run(Cipher.ENCRYPT_MODE, input, output)

    /**
     * Decrypts the 16-byte block [input] into [output].
     */
    fun decrypt(input: ByteArray, output: ByteArray) = run(Cipher.DECRYPT_MODE, input, output)

    private fun run(mode: Int, input: ByteArray, output: ByteArray) {
        cipher.init(mode, key)
        cipher.doFinal(input, 0, 16, output, 0)
    }
}
