/*
 * Converts between bytes and hex or base 64 text, computes a one-byte CRC and splits a 16-bit
 * value into two bytes.
 */
package eu.talvazo.blelibrary.utils

import android.util.Base64

object BytesUtils {

    fun getByteAsHexString(byte: Byte): String {
        // Masking with 0xff turns a negative byte into 0..255, so -1 prints as FF, not FFFFFFFF.
        return String.format("%02X", byte.toInt() and 0xff)
    }

    fun getBytesAsHexString(bytes: ByteArray): String {
        return bytes.joinToString("") { getByteAsHexString(it) }
    }

    /**
     * Space-separated, as hexStringToByteArray reads it.
     */
    fun getBytesAsHexStringFormatted(bytes: ByteArray): String {
        return bytes.joinToString(" ") { getByteAsHexString(it) }
    }

    fun hexStringToByteArray(hex: String): ByteArray {
        // Blank input gives an empty array. Each token is read in base 16 and keeps its low 8
        // bits, so "0a ff" gives 10 and -1. A token that is not hex throws NumberFormatException.
        return hex.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0, no final xor), returned as a
     * signed byte value so that it compares with Byte.toInt().
     */
    fun calculateCRC(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xff)
            for (i in 0 until 8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8C else crc ushr 1
            }
        }
        // Sign-extends the 8-bit result: a CRC of 0xA1 is returned as -95.
        return crc.toByte().toInt()
    }

    /**
     * High byte first; null when the value does not fit in 16 bits.
     */
    fun getIntAsWord(value: Int): Word? {
        if (value !in 0..0xffff) return null
        // For example, 0x1234 gives Word(0x12, 0x34), while 70000 or -1 gives null.
        return Word((value shr 8).toByte(), value.toByte())
    }

    /**
     * Throws IllegalArgumentException when the text is not base 64.
     */
    fun base64ToByteArray(data: String): ByteArray {
        return Base64.decode(data, Base64.DEFAULT)
    }

    fun byteArrayToBase64(bytes: ByteArray): String {
        // NO_WRAP keeps the output on one line; base64ToByteArray decodes it with DEFAULT.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
