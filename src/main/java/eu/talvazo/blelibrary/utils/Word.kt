/*
 * Holds a 16-bit value as high and low bytes. It reads the value as unsigned or signed, as bits or
 * as hex, and its companion joins two words into a 32-bit long.
 */
package eu.talvazo.blelibrary.utils

class Word(
        var byteH: Byte,
        var byteL: Byte) {

    /**
     * @return an unsigned Integer
     */
    fun getUnsignedWordInt(): Int {
        // Both bytes are masked before combining, so byteH 0xFF and byteL 0x01 give 65281.
        return (byteH.toInt() and 0xff shl 8 or (byteL.toInt() and 0xff))
    }

    /**
     * @return a signed Integer
     */
    fun getSignedWordInt(): Int {
        // The unmasked high byte sign-extends, so 0xFF and 0x01 give -255.
        return ((byteH.toInt() shl 8) or (byteL.toInt() and 0xff))
    }

    /**
     * @return a String representing an Integer number
     */
    fun getAsBitsString(): String {
        // Left-pads to 16 characters, so 5 becomes "0000000000000101".
        val bitString = String.format("%16s", Integer.toBinaryString(getUnsignedWordInt()))
        return bitString.replace(' ', '0')
    }

    /**
     * @return Word as Hexadecimal string
     */
    fun getAsHexString(): String? {
        return (BytesUtils.getByteAsHexString(byteH) + BytesUtils.getByteAsHexString(byteL))
    }

    companion object {

        fun getWordsAsUnsignedLong(msb: Word, lsb: Word): Long {
            return (msb.getAsBitsString() + lsb.getAsBitsString()).toLong(2)
        }

        fun getWordsAsSignedLong(msb: Word, lsb: Word): Long {
            // The 32 bits are parsed as an unsigned value and then truncated to Int, which gives
            // the two's complement result: 0xFFFF with 0xFFFE gives -2.
            return (msb.getAsBitsString() + lsb.getAsBitsString()).toLong(2).toInt().toLong()
        }

        /**
         * Reads consecutive high/low byte pairs from startIndex. Any out-of-range index throws
         * inside the try and yields null, and a wordNumber of zero or less yields an empty array.
         */
        fun getWordsFromByteArray(bytes: ByteArray, startIndex: Int, wordNumber: Int): Array<Word>? {
            val words: ArrayList<Word> = ArrayList()
            try {
                for (i in 0 until wordNumber) {
                    val byteH = bytes[i * 2 + startIndex]
                    val byteL = bytes[i * 2 + startIndex + 1]
                    words.add(Word(byteH, byteL))
                }
                return words.toTypedArray()
            } catch (e: Exception) {
            }
            return null
        }

        fun getZeroWordString(): String {
            return "0000000000000000"
        }
    }
}
