/*
 * Names the BMS failures as codes 1 to 8, each with a factory; callers tell them apart only by the
 * code field.
 */
package eu.talvazo.blelibrary.bms

/**
 * BmsManager re-sends on DATA_NOT_READY and WRONG_CRC; the battery screen has its own messages for
 * NO_RESPONSE and CANT_CHANGE_TRANSPORT.
 */
class BmsException(val code: Int) : Exception() {

    companion object {
        /**
         * These numbers overlap BleException's, so a code alone does not say which kind of failure
         * it is; check the exception type first, as BmsLinkTest casts to BmsException before
         * reading code.
         */
        const val NO_RESPONSE = 1
        const val DATA_NOT_READY = 2
        const val WRONG_CRC = 3
        const val INVALID_PROTOCOL_DATA = 4
        const val INVALID_OPERATION = 5
        const val NO_OPERATION_RESPONSE_SET = 6
        const val RESPONSE_CONVERSION = 7
        const val CANT_CHANGE_TRANSPORT = 8

        fun NoResponse() = BmsException(NO_RESPONSE)
        fun DataNotReady() = BmsException(DATA_NOT_READY)
        fun WrongCrc() = BmsException(WRONG_CRC)
        fun InvalidProtocolData() = BmsException(INVALID_PROTOCOL_DATA)
        fun InvalidOperation() = BmsException(INVALID_OPERATION)
        fun NoOperationResponseSet() = BmsException(NO_OPERATION_RESPONSE_SET)
        fun ResponseConversion() = BmsException(RESPONSE_CONVERSION)
        fun CantChangeTransport() = BmsException(CANT_CHANGE_TRANSPORT)
    }
}
