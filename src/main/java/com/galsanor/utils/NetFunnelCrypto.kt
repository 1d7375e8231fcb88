package com.galsanor.utils

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil
import utils.NetFunnelRijndael

class NetFunnelCrypto {
    private var keyData: NetFunnelCryptoKey? = null

    private var tokenData: String = ""
    private var peerIpChkFlag: Boolean = false
    private var passwordText: ByteArray? = null

    val netFunnelVersion: String = "2.0.0"


    private fun hexToBytes(hex: String): ByteArray {
        val data = ByteArray(hex.length / 2)
        for (i in 0 until hex.length step 2) {
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(
                hex[i + 1], 16
            )).toByte()
        }
        return data
    }

    private fun bytesToHex(data: ByteArray): String {
        val hex: StringBuilder = StringBuilder(data.size * 2)
        for (b in data) hex.append(String.format("%02X", b))
        return hex.toString()
    }

    private fun getKeyData(inData: String): Int {
        val sequence = inData.trim()

        val fields = sequence.split(",")
        if (fields.size < 13) return -4
        val key = NetFunnelCryptoKey()
        key.tid = fields[0].toLong()
        key.createTm = BigDecimal(fields[1])
        key.updateTm = BigDecimal(fields[2])
        key.checkerTm = BigDecimal(fields[3])
        key.peerIp = fields[4]
        key.userData = fields[5]
        key.svrId = fields[6]
        key.serviceId = fields[7]
        key.actionId = fields[8]
        if (fields.size >= 16) {
            key.invalidateTm = BigDecimal(fields[15])
                .divide(BigDecimal(1000), RoundingMode.DOWN)
        }

        if (key.tid < 1) return -5
        keyData = key
        if (!peerIpChkFlag) return 0

        return 0
    }

    private fun decrypt(): String {
        val ret = ByteArrayOutputStream()
        val hexBlockSize = 32
        val decryptionCount = tokenData.length / hexBlockSize

        val cipher = NetFunnelRijndael()

        val plainText = ByteArray(16)
        cipher.makeKey(passwordText!!, 128)

        for (i in 0..<decryptionCount) {
            val s = tokenData.substring(i * hexBlockSize, i * hexBlockSize + hexBlockSize)
            val encryptedBlock = hexToBytes(s)
            cipher.decrypt(encryptedBlock, plainText)
            ret.write(plainText)
        }

        if ((hexBlockSize * decryptionCount) < tokenData.length) {
            val remaining = tokenData.substring(hexBlockSize * decryptionCount, tokenData.length)
            val remainingBytes = hexToBytes(remaining)
            ret.write(remainingBytes)
        }

        return String(ret.toByteArray()).trim { it <= ' ' }
    }

    private fun decrypt(encryptedData: String): String {
        val ret = ByteArrayOutputStream()
        val hexBlockSize = 32
        val decryptionCount = encryptedData.length / hexBlockSize

        val cipher = NetFunnelRijndael()
        val plainText = ByteArray(16)
        cipher.makeKey(passwordText!!, 128)

        for (i in 0..<decryptionCount) {
            val s = encryptedData.substring(i * hexBlockSize, i * hexBlockSize + hexBlockSize)
            val encryptedBlock = hexToBytes(s)
            cipher.decrypt(encryptedBlock, plainText)
            ret.write(plainText)
        }

        if ((hexBlockSize * decryptionCount) < encryptedData.length) {
            val encryptedRemain = encryptedData.substring(hexBlockSize * decryptionCount)

            val remainBytes: ByteArray = hexToBytes(encryptedRemain)
            ret.write(remainBytes)
        }

        return String(ret.toByteArray()).trim { it <= ' ' }
    }

    private fun decrypt2(encryptedData: String): String {
        var ret = String()
        val hexBlockSize = 32
        val decryptionCount = encryptedData.length / hexBlockSize

        val cipher = NetFunnelRijndael()
        val plainText = ByteArray(16)

        print("passwordText : $passwordText")

        cipher.makeKey(passwordText!!, 128)

        for (i in 0..<decryptionCount) {
            val encryptedBlock = hexToBytes(encryptedData.substring(i * hexBlockSize, i * hexBlockSize + hexBlockSize))
            cipher.decrypt(encryptedBlock, plainText)
            ret += String(plainText).replace("\u0000", "")
        }

        if ((hexBlockSize * decryptionCount) < encryptedData.length) {
            val encryptedRemain = encryptedData.substring(hexBlockSize * decryptionCount)
            val remainBytes = hexToBytes(encryptedRemain)
            ret += String(remainBytes).replace("\u0000", "")
        }

        return ret
    }

    private fun encrypt(inputText: String): String {
        val encryptedData = StringBuilder()

        val cipher = NetFunnelRijndael()

        print("passwordText : $passwordText")

        cipher.makeKey(passwordText!!, 128)

        val dataToEncrypt: ByteArray = inputText.toByteArray()

        val blockCount: Int = ceil(dataToEncrypt.size.toDouble() / 16).toInt()

        val cipherText = ByteArray(16)
        for (i in 0..<blockCount) {
            val start = 16 * i
            val end = minOf(start + 16, dataToEncrypt.size)

            var tempBlock: ByteArray = dataToEncrypt.copyOfRange(start, end)

            // 마지막 블록은 0으로 채워 16바이트로 맞춤
            if (tempBlock.size < 16) {
                tempBlock = tempBlock.copyOf(16)
            }

            cipher.encrypt(tempBlock, cipherText)

            encryptedData.append(bytesToHex(cipherText))
        }

        return encryptedData.toString()
    }

    /**
     * 토큰을 복호화하여 키 데이터 설정
     * @param  cryptoKey        암호화 키
     * @param  token            암호화된 토큰
     * @param  peerIpCheckFlag  Peer Ip 체크 및 셋팅 유무
     * @return result                      Success : 0(NFCrypto Ok), Fail :  NFCrypto Err Code
     */
    fun setToken(
        cryptoKey: String, token: String, peerIpCheckFlag: Boolean
    ): Int {
        return try {
            passwordText = cryptoKey.toByteArray()
            peerIpChkFlag = peerIpCheckFlag
            tokenData = token
            getKeyData(decrypt())
        } catch (e: Exception) {
            -1
        }
    }


    /**
     * 입력된 사용자 데이터를 16바이트 블록 단위로 암호화하여 16진수 문자열로 변환후 반환
     * @param cryptoKey 암호화 키
     * @param userData 사용자 입력 데이터
     * @return result                      결과 데이터
     */
    fun setUserDataEncrypt(cryptoKey: String, userData: String): String {
        passwordText = cryptoKey.toByteArray()
        return encrypt(userData)
    }

    fun setReturnValueEncrypt(cryptoKey: String, returnData: String): String {
        passwordText = cryptoKey.toByteArray()
        return encrypt(returnData)
    }

    fun getReturnValueDecrypt(cryptoKey: String, returnData: String): String {
        passwordText = cryptoKey.toByteArray()
        return decrypt(returnData)
    }


    fun isValid(): Boolean {
        return (keyData != null)
    }

    fun isUserData(userData: String): Boolean {
        return userData == keyData?.userData
    }

    fun isActionId(actionId: String): Boolean {
        return actionId == keyData?.actionId
    }

    fun isPeerIp(peerIp: String): Boolean {
        return peerIp == keyData?.peerIp
    }

    fun isServiceId(serviceId: String): Boolean {
        return serviceId == keyData?.serviceId
    }

    fun isSvrId(svrId: String): Boolean {
        return svrId == keyData?.svrId
    }

    val userData get() = keyData?.userData

    fun getActionID() = keyData?.actionId

    fun getServiceId() = keyData?.serviceId

    fun getSvrId() = keyData?.svrId

    fun getCreateTm() = keyData?.createTm ?: BigDecimal.ZERO.setScale(10)

    fun getUpdateTm() = keyData?.updateTm ?: BigDecimal.ZERO.setScale(10)

    val checkerTm get() = keyData?.checkerTm ?: BigDecimal.ZERO.setScale(10)

    fun getInvalidateTm() = keyData?.invalidateTm ?: BigDecimal.ZERO.setScale(10)

}
